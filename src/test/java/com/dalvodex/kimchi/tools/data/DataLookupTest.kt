/*
 * Starts the Python data stub once for the class, points KimchiData at it before each test, and
 * checks data_lookup, DataFormat cards, HTTP errors and DataWatch notices against its answers. The
 * stub prints its port on its first output line, which the tests turn into the server address
 * saved in kimchi_prefs.
 */
package com.dalvodex.kimchi.tools.data

import android.content.Context
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolRegistry
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** data_lookup and DataWatch against the stand-in data server stubs/data_stub.py (127.0.0.1, a free port). */
@RunWith(RobolectricTestRunner::class)
class DataLookupTest {
    companion object {
        private lateinit var stub: Process
        private var port = ""

        @BeforeClass @JvmStatic fun startStub() {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            // Walks up from the working directory until a folder holding stubs/data_stub.py is
            // found, so the tests can run from the module or the project root.
            while (dir != null && !File(dir, "stubs/data_stub.py").exists()) dir = dir.parentFile
            stub = ProcessBuilder("python3", File(dir, "stubs/data_stub.py").path).start()
            // Blocks until the stub's first line, for example LISTENING 40123, and keeps 40123.
            port = stub.inputStream.bufferedReader().readLine().substringAfter("LISTENING ").trim()
        }

        @AfterClass @JvmStatic fun stopStub() { stub.destroy() }
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun pointAtStub() {
        // commit writes synchronously, so bind reads the new address rather than a stale one.
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
            .putString(KimchiData.PREF, "http://127.0.0.1:$port").commit()
        KimchiData.bind(ctx)
    }

    @Test fun fxComesBackAsCardAndSummary() {
        val env = ToolEnv(ctx, Store(ctx))
        val text = ToolRegistry.run(env, "data_lookup", JSONObject().put("kind", "fx").put("cur", "USD"))
        val card = env.cards.getJSONObject(0)
        assertEquals("환율", card.getString("title"))
        val row = card.getJSONArray("rows").getJSONObject(0)
        assertEquals("USD", row.getString("label"))
        // A value looks like 1,380.50원 (+0.25%): digits with commas or dots, 원, then a signed
        // percent with two decimals.
        assertTrue(row.getString("value"), Regex("^[\\d,.]+원 \\([+-]\\d+\\.\\d{2}%\\)$").matches(row.getString("value")))
        assertTrue(text, text.startsWith("환율") && text.contains("- USD: " + row.getString("value")))
    }

    @Test fun weatherCardCarriesTheDustRow() {
        val card = DataFormat.card("weather", KimchiData.get("weather", mapOf("city" to "서울")))!!
        val rows = card.getJSONArray("rows")
        assertTrue((0 until rows.length()).any { rows.getJSONObject(it).getString("icon") == "😷" })
    }

    @Test fun unknownKindFailsWithItsHttpCode() {
        // An unknown kind must make KimchiData.get throw, with the HTTP code 404 in the message.
        val e = runCatching { KimchiData.get("nosuchkind", emptyMap()) }.exceptionOrNull()
        assertTrue("${e?.message}", e?.message?.contains("404") == true)
    }

    @Test fun aFollowedStockThatMovesGivesOneNotice() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // A Wednesday afternoon: none of Proactive's own notices is due then.
        Proactive.testNow = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).apply { set(2026, Calendar.DECEMBER, 16, 14, 0) }
        // The stand-in moves each name by a day's amount; take one that moved 3 % or more today.
        val name = (1..60).map { "종목$it" }.first { n ->
            Math.abs(KimchiData.get("quotes", mapOf("query" to n)).getJSONArray("rows").getJSONObject(0).getDouble("pct")) >= 3.0
        }
        // follow, then two checks: the first must give exactly one notice starting with the chart
        // icon and the name, the second none, so a move is reported once.
        DataWatch.follow(ctx, "stock", name)
        val first = DataWatch.check(ctx)
        assertEquals(first.toString(), 1, first.size)
        assertTrue(first[0], first[0].startsWith("📈 $name "))
        assertEquals(emptyList<String>(), DataWatch.check(ctx))
        // Cleared so later tests use the real clock.
        Proactive.testNow = null
    }

    @Test fun aBlankUnfollowKeepsWhatIsFollowed() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        DataWatch.follow(ctx, "stock", "종목1")
        // An empty name must not remove the followed stock.
        DataWatch.unfollow(ctx, "")
        assertEquals(1, DataWatch.all(ctx).size)
    }
}
