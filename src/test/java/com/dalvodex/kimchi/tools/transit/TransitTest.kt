package com.dalvodex.kimchi.tools.transit

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransitTest {
    @Test fun savedStopIsFoundByItsLabel() {
        val ctx = RuntimeEnvironment.getApplication()
        Transit.saveFavs(ctx, JSONArray()
            .put(JSONObject().put("label", "회사 가는 버스").put("stop", "강남역").put("route", "146").put("kind", "bus"))
            .put(JSONObject().put("label", "출근").put("stop", "시청역").put("route", "2호선").put("kind", "subway")))
        val favs = Transit.favs(ctx)
        assertEquals("강남역", Transit.resolve(favs, "회사 가는 버스")?.optString("stop"))
        // The briefing asks for "출근"; a longer text holding a saved label finds it too.
        assertEquals("시청역", Transit.resolve(favs, "출근 정류장")?.optString("stop"))
        assertNull(Transit.resolve(favs, "  "))
    }
}
