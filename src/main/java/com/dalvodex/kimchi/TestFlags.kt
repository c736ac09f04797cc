package com.dalvodex.kimchi

import org.json.JSONArray

// Test hooks; normal runs use these defaults.
object TestFlags {
    /**
     * Volatile so that values set on a test thread are seen by worker threads.
     */
    @Volatile var dry = false
    @Volatile var noAi: Boolean = false
    @Volatile var timeDiv = 1
    // Replaces the AI call when set.
    @Volatile var fakeAi: ((JSONArray, Boolean) -> JSONArray)? = null
    // Called with each tool name the agent uses.
    @Volatile var onTool: ((tool: String) -> Unit)? = null
}
