package com.dalvodex.kimchi

// 에이전트가 취소됐거나 전체 중지가 걸렸는지 알려 준다
internal class SendCancelCheck(private val agent: Agent) : () -> Boolean { override fun invoke(): Boolean { return agent.cancel || Agent.stopAll } }
