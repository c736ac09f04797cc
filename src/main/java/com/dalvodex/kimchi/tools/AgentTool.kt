package com.dalvodex.kimchi.tools

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * One capability exposed to the agent.
 *
 * Each tool owns its [schema] (what the model is told), how to announce itself ([label]) and how
 * to execute ([run]).
 */
interface AgentTool {
    /** The function name the model calls. */
    val name: String

    /** The function schema: `{type:"function", name, description, parameters, strict}`. */
    @Throws(JSONException::class)
    fun schema(): JSONObject

    /** The line shown while this tool runs, derived from [args]. */
    @Throws(IOException::class)
    fun label(args: JSONObject): String

    /** Execute the tool and return its result text. */
    fun run(env: ToolEnv, args: JSONObject): String?
}
