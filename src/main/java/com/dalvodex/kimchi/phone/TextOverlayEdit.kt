/*
 * Wraps the typed text in a one-op JSON array of the form {op: "text", text, pos: "bottom"} and
 * applies it through panel.editPhoto.
 */
package com.dalvodex.kimchi.phone

import org.json.JSONArray
import org.json.JSONObject

internal class TextOverlayEdit(private val panel: PhonePanel) : (String) -> Unit { override fun invoke(t: String) = panel.editPhoto(JSONArray().put(JSONObject().put("op", "text").put("text", t).put("pos", "bottom"))) }
