/*
 * Formats offer i as a localized line with its 1-based number, name, from, score and uses, then ":
 * " and desc, so index 0 shows as 1.
 */
package com.dalvodex.kimchi.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import org.json.JSONArray

internal class OfferLineText(
    private val a: JSONArray,
    private val activity: FriendsActivity,
) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        val o = a.getJSONObject(i)
        return activity.tr(
            R.string.f_offer_line, i + 1, o.optString("name"), o.optString("from"),
            o.optInt("score"), o.optInt("uses")
        ) + ": " + o.optString("desc")
    }
}
