/*
 * String schema whose enum is the TasteCore.FIELDS keys, used in the taste tools' schemas.
 */
package com.dalvodex.kimchi.tools.taste

import com.dalvodex.kimchi.TasteCore
import org.json.JSONArray
import org.json.JSONObject

internal val FIELD_ENUM = JSONObject().put("type", "string").put("enum", JSONArray(TasteCore.FIELDS.keys.toList()))
