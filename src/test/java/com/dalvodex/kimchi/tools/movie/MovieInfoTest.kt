/*
 * Checks that movie_info, with the data server unreachable and no TMDB key saved, answers with the
 * text saying neither is set up rather than failing.
 */
package com.dalvodex.kimchi.tools.movie

import android.content.Context
import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolRegistry
import com.dalvodex.kimchi.tools.data.KimchiData
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MovieInfoTest {
    @Test fun withoutKeyOrServerItSaysSo() {
        val ctx = RuntimeEnvironment.getApplication()
        // A port nothing listens on: the data server is out of reach, and no TMDB key is saved.
        val dead = ServerSocket(0).use { it.localPort }
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
            .putString(KimchiData.PREF, "http://127.0.0.1:$dead").commit()
        KimchiData.bind(ctx)
        val text = ToolRegistry.run(ToolEnv(ctx, Store(ctx)), "movie_info", JSONObject().put("action", "now"))
        assertTrue(text, text.startsWith("영화 정보 서버·키가 아직 없음"))
    }
}
