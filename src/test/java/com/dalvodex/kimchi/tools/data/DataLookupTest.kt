package com.dalvodex.kimchi.tools.data

import android.content.Context
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * data_lookup's server path (KimchiData.get → DataFormat.card → DataFormat.summary) against the
 * stand-in data server stubs/data_stub.py, started here on 127.0.0.1 at a free port.
 */
@RunWith(RobolectricTestRunner::class)
class DataLookupTest {
    companion object {
        private lateinit var stub: Process
        private var port = ""

        @BeforeClass @JvmStatic fun startStub() {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null && !File(dir, "stubs/data_stub.py").exists()) dir = dir.parentFile
            stub = ProcessBuilder("python3", File(dir, "stubs/data_stub.py").path).start()
            port = stub.inputStream.bufferedReader().readLine().substringAfter("LISTENING ").trim()
        }

        @AfterClass @JvmStatic fun stopStub() { stub.destroy() }
    }

    @Before fun pointAtStub() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
            .putString(KimchiData.PREF, "http://127.0.0.1:$port").commit()
        KimchiData.bind(ctx)
    }

    @Test fun fxComesBackAsCardAndSummary() {
        val res = KimchiData.get("fx", mapOf("cur" to "USD", "query" to ""))
        val card = DataFormat.card("fx", res)!!
        assertEquals("환율", card.getString("title"))
        val row = card.getJSONArray("rows").getJSONObject(0)
        assertEquals("USD", row.getString("label"))
        assertTrue(row.getString("value"), Regex("^[\\d,.]+원 \\([+-]\\d+\\.\\d{2}%\\)$").matches(row.getString("value")))
        val text = DataFormat.summary("fx", res, card)
        assertTrue(text, text.startsWith("환율") && text.contains("- USD: " + row.getString("value")))
    }

    @Test fun weatherCardCarriesTheDustRow() {
        val card = DataFormat.card("weather", KimchiData.get("weather", mapOf("city" to "서울")))!!
        val rows = card.getJSONArray("rows")
        assertTrue((0 until rows.length()).any { rows.getJSONObject(it).getString("icon") == "😷" })
    }

    @Test fun unknownKindFailsWithItsHttpCode() {
        val e = runCatching { KimchiData.get("nosuchkind", emptyMap()) }.exceptionOrNull()
        assertTrue("${e?.message}", e?.message?.contains("404") == true)
    }
}
