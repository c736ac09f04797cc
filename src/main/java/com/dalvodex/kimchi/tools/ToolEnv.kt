package com.dalvodex.kimchi.tools

import android.content.Context
import com.dalvodex.kimchi.ShopDecision
import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.tools.map.PlaceResults
import org.json.JSONArray

/**
 * Everything a tool may touch, passed into each [AgentTool.run].
 *
 * Mutable fields are the per-turn scratch the tools fill as they work.
 */
class ToolEnv(
    val ctx: Context,
    val store: Store,
) {
    /**
     * This runs before any tool can use ToolText, so translations have a Context. Because bind
     * ignores later calls, the first ToolEnv's application Context stays bound for the whole
     * process.
     */
    init {
        ToolText.bind(ctx)   // 번역·언어 해석이 앱 Context에 묶이게
    }

    /** Receives a (re)rendered report while a tool is still working; null clears. */
    @Volatile var onFound: ((String) -> Unit)? = null

    /** The in-flight shopping decision. */
    internal var shopping: ShopDecision? = null

    /** The cards produced this turn. */
    var cards = JSONArray()

    /** The place cards produced this turn. */
    var places = JSONArray()

    /** The place results produced this turn. */
    var placeResults: PlaceResults = PlaceResults()

    /** The prompt-injection guard state for this turn. */
    val guard = GuardState()
}
