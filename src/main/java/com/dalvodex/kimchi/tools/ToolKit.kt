package com.dalvodex.kimchi.tools

import org.json.JSONArray
import org.json.JSONObject

/** The schema builders shared by the tool files. */
object ToolKit {
    /** A strict-off function schema: `{"type":"function", name, description, parameters{…}}`. */
    fun fn(name: String, desc: String, props: JSONObject, req: List<String>): JSONObject =
        JSONObject()
            .put("type", "function")
            .put("name", name)
            .put("description", desc)
            .put("parameters", JSONObject()
                .put("type", "object")
                .put("properties", props)
                .put("required", JSONArray(req))
                .put("additionalProperties", false))
            .put("strict", false)

    /** `{"type":"string", description}` — the most common property shape. */
    fun s(desc: String): JSONObject =
        JSONObject().put("type", "string").put("description", desc)
}
