package com.dalvodex.kimchi.tools.data

import org.json.JSONObject

/**
 * r is read on each call, not captured at construction.
 */
private class CardWait(private val r: JSONObject) : () -> String {
    /**
     * wait_min and people print 0 when absent or not numeric.
     */
    override fun invoke() = "대기 약 ${r.optInt("wait_min")}분 · ${r.optInt("people")}명"
}
