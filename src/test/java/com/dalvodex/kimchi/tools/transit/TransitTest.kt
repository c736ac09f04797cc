/*
 * Saves a bus stop under a label through the transit tool and opens it by that label, checking
 * that the label resolves to the saved stop and that the link card points at the Kakao map web
 * search for it.
 */
package com.dalvodex.kimchi.tools.transit

import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransitTest {
    @Test fun savedStopIsFoundByItsLabel() {
        val ctx = RuntimeEnvironment.getApplication()
        val env = ToolEnv(ctx, Store(ctx))
        ToolRegistry.run(env, "transit", JSONObject().put("action", "save").put("label", "회사 가는 버스")
            .put("stop", "강남역").put("route", "146").put("kind", "bus"))
        // open receives the label in the stop field, so the lookup must match saved labels and not
        // only stop names.
        val text = ToolRegistry.run(env, "transit", JSONObject().put("action", "open").put("stop", "회사 가는 버스"))
        val card = env.cards.getJSONObject(0)
        assertEquals("link", card.getString("type"))
        // No Kakao app on this device: the Kakao map web search for the saved stop.
        assertEquals(Transit.kakaoSearchUrl("강남역"), card.getString("url"))
        assertTrue(text, text.contains("강남역"))
    }
}
