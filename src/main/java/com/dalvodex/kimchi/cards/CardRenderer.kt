package com.dalvodex.kimchi.cards

import android.view.View
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * One implementation per card type, keyed by type.
 */
interface CardRenderer {
    /** 카드 act 타입명. */
    val type: String

    /** 저장된 act JSON으로 카드 뷰를 만든다. */
    @Throws(IOException::class, JSONException::class)
    fun render(a: JSONObject): View
}
