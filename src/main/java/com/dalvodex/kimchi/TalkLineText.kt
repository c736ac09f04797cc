package com.dalvodex.kimchi

import org.json.JSONObject

/** 대화 한 줄 — "가게:" / "손님:" 접두 + 본문. */
internal object TalkLineText : (JSONObject) -> CharSequence {
    /**
     * Any who other than "me", including a missing one, is shown as 손님.
     */
    override fun invoke(line: JSONObject) = "${if (line.optString("who") == "me") "가게" else "손님"}: ${line.optString("text")}"
}
