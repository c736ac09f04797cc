/*
 * Makes a mini app through MiniApps.make, opens it in MiniAppActivity by its id, and calls the
 * KimchiApp JavaScript interface straight from the shadow WebView rather than through the page's
 * script.
 */
package com.dalvodex.kimchi

import android.content.Intent
import com.dalvodex.kimchi.friends.MiniApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniAppActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun savesAndLoadsThroughTheBridge() {
        val (app, _) = MiniApps.make(ctx, "물 기록", "💧", "하루 물", "<html><body><div id=n></div><script>KimchiApp.load()</script></body></html>")
        val id = app!!.getString("id")
        val a = Robolectric.buildActivity(MiniAppActivity::class.java,
            Intent(ctx, MiniAppActivity::class.java).putExtra(MiniAppActivity.EXTRA_ID, id)).setup().get()
        // The page's WebView must have network loads blocked.
        assertTrue(a.web.settings.blockNetworkLoads)
        val bridge = shadowOf(a.web).getJavascriptInterface("KimchiApp") as MiniAppActivity.Bridge
        // Nothing is saved yet, so load gives back nothing; save and saveShared report true and
        // keep separate stores, and MiniApps.data reads the per-app value without the activity.
        assertEquals("", bridge.load())
        assertTrue(bridge.save("{\"cups\":3}"))
        assertEquals("{\"cups\":3}", bridge.load())
        assertTrue(bridge.saveShared("[\"우유\"]"))
        assertEquals("[\"우유\"]", bridge.loadShared())
        // 다시 열어도 남아 있다.
        assertEquals("{\"cups\":3}", MiniApps.data(ctx, id))
    }
}
