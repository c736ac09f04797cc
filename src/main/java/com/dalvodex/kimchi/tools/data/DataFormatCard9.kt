package com.dalvodex.kimchi.tools.data

import org.json.JSONObject

internal class DataFormatCard9(
    private val row : JSONObject
) : () -> String {
    /**
     * optInt gives 0 and optString gives "" when a key is missing, so an empty row yields "0위 ".
     */
    override fun invoke(): String = row.optInt("rank").toString()+"위 "+row.optString("team")
}
