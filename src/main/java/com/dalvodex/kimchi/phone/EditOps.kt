/*
 * Parses the stored ops string as a JSON array on each call and passes it to panel.editPhoto.
 */
package com.dalvodex.kimchi.phone

import org.json.JSONArray

internal class EditOps(private val panel: PhonePanel, private val ops: String) : () -> Unit { override fun invoke() = panel.editPhoto(JSONArray(ops)) }
