/*
 * Hands an AgentRunner to the command session's run and returns whatever Reply the session
 * produces.
 */
package com.dalvodex.kimchi

class SessionRunner(
    private val session: CommandSession,
    private val agent: Agent,
    private val history: List<Msg>,
    private val activity: MainActivity,
    private val item: WaitingAsk,
    private val request: Msg,
) : () -> Reply {
  override fun invoke(): Reply = session.run(AgentRunner(agent, history, activity, item, request))
}
