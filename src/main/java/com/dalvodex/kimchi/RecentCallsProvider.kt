package com.dalvodex.kimchi

import org.json.JSONArray

// 최근 통화 기록 20건을 불러온다.
internal class RecentCallsProvider(private val activity: AiTelActivity) : Function0<JSONArray> {
    /**
     * Any failure from recentCalls reaches the caller; nothing is caught here.
     */
    override fun invoke(): JSONArray = AiTel.recentCalls(activity, 20)
}
