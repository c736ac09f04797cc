package com.dalvodex.kimchi.tools.data

import org.json.JSONArray

internal class DataFormatSummary11(
    private val array : JSONArray
) : (Int) -> CharSequence {
    /**
     * getString throws JSONException when index i has no value, and it returns numbers in their
     * string form.
     */
    override fun invoke(i: Int): CharSequence = array.getString(i)
}
