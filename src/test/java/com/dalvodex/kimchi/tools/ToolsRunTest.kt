/*
 * Runs the offline tool families through ToolRegistry.run with Robolectric, and each test checks
 * the exact reply text, the stored files or the cards the tool adds to env.cards. Contacts and SMS
 * come from the Rows provider, which a test fills through its companion before registering it
 * under the real authority. Permission is granted first, except in the test that expects the
 * refusal text.
 */
package com.dalvodex.kimchi.tools

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvodex.kimchi.ReportFiles
import com.dalvodex.kimchi.ShadowPdfDocument
import com.dalvodex.kimchi.Store
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.zip.ZipFile
import kotlin.concurrent.thread

/** The tool families that need no outside server, each through ToolRegistry.run as the agent calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class ToolsRunTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Lazy so the Store is made only when a test first runs a tool; JUnit builds a new instance
     * per test, so no ToolEnv or card list carries over.
     */
    private val env by lazy { ToolEnv(ctx, Store(ctx)) }
    private fun run(name: String, args: String = "{}") = ToolRegistry.run(env, name, JSONObject(args))

    /** The phone's contacts or SMS store: rows given by the test, filtered as the real provider would by LIKE. */
    class Rows : ContentProvider() {
        // Static, so each test must set cols and rows before registering the provider; a row's
        // first value is the one the filter searches.
        companion object { var cols = arrayOf<String>(); var rows = listOf<Array<Any>>() }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(p ?: cols).apply {
                // The first selection argument minus its % signs stands in for a LIKE pattern:
                // %엄마% becomes 엄마 and keeps rows whose first column contains it; with no argument
                // every row is kept.
                val like = args?.firstOrNull()?.trim('%')
                rows.filter { like == null || (it[0] as String).contains(like) }
                    .forEach { r -> addRow((p ?: cols).map { r[cols.indexOf(it)] }) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Gives tools that enqueue background work a test WorkManager before each test.
     */
    @Before fun setUp() { WorkManagerTestInitHelper.initializeTestWorkManager(ctx) }

    @Test fun memory() {
        run("memory_save", """{"fact":"우유 알레르기가 있음"}""")
        assertTrue(run("memory_list").contains("우유 알레르기가 있음"))
    }

    @Test fun tasks() {
        run("task_add", """{"text":"우유 사기"}"""); run("task_add", """{"text":"택배 찾기"}""")
        // task_done matches by part of the text: 우유 marks 우유 사기, and the list then shows it as
        // [x], with each item's trailing space and a newline between items.
        assertEquals("완료 표시함", run("task_done", """{"text":"우유"}"""))
        assertEquals("[x] 우유 사기 \n[ ] 택배 찾기 ", run("task_list"))
    }

    @Test fun goals() {
        // every_hours 0 is expected to come back as a 24-hour interval.
        assertTrue(run("goal_add", """{"title":"생수 2L 24개 1만원 이하로 사기","every_hours":0}""").contains("24시간마다"))
        assertTrue(run("goal_list").contains("생수 2L 24개"))
    }

    @Test fun routines() {
        assertTrue(run("routine_save", """{"name":"퇴근 루틴","prompt":"내일 날씨 알려줘","time":"18:30","days":"평일"}""").contains("'퇴근'"))
        assertTrue(run("routine_list").contains("퇴근"))
    }

    @Test fun schedules() {
        run("schedule_task", """{"prompt":"환율 알려줘","at":"2099-01-01 09:00","repeat":"daily"}""")
        assertTrue(run("schedule_list").contains("환율 알려줘"))
    }

    @Test fun lunar() {
        assertTrue(run("lunar_to_solar", """{"month":8,"day":15,"from_year":2025,"years":1}""").contains("2025 년: 2025-10-06 (월)"))
    }

    @Test fun ledger() {
        run("event_ledger", """{"action":"add","person":"김민수","kind":"결혼","amount":"10만원","dir":"냄","date":"2025-05-10"}""")
        val out = run("event_ledger", """{"action":"list","query":"민수"}""")
        // 10만원 is expected to be stored and shown as 100,000원.
        assertTrue(out, out.contains("2025-05-10 김민수 결혼 100,000원 냄"))
    }

    @Test fun contacts() {
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS)
        Rows.cols = arrayOf("display_name", "data1"); Rows.rows = listOf(arrayOf("엄마", "010-1234-5678"), arrayOf("김부장", "010-9999-0000"))
        Robolectric.setupContentProvider(Rows::class.java, "com.android.contacts")
        assertEquals("엄마: 010-1234-5678\n", run("contacts_search", """{"name":"엄마"}"""))
    }

    @Test fun smsRead() {
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_SMS)
        Rows.cols = arrayOf("address", "body", "date", "type")
        Rows.rows = listOf(arrayOf("1588-0000", "[인증] 번호 482913", 1_700_000_000_000L, 1), arrayOf("010-2222-3333", "저녁 뭐 먹어?", 1_700_000_100_000L, 1))
        Robolectric.setupContentProvider(Rows::class.java, "sms")
        val out = run("sms_read", """{"query":"인증"}""")
        assertTrue(out, out.contains("받음← 1588-0000: [인증] 번호 482913") && !out.contains("저녁"))
    }

    @Test fun makeReportIsListedAndOpensAsPdfAndDocx() {
        val md = "## 결론\n- [ ] 할 일\n\n| 항목 | 값 |\n|---|---|\n| 매출 | 120 |"
        assertEquals("PDF 파일을 채팅에 첨부하고 보관함에 저장했어요.", run("make_report", JSONObject().put("title", "분기 보고").put("format", "pdf").put("markdown", md).toString()))
        // The report card is the first card the tool added; its id names the saved files and the
        // entry that report_saved updates.
        val id = env.cards.getJSONObject(0).getString("id")
        assertEquals("기록했음", run("report_saved", """{"id":"$id","url":"https://www.notion.so/p1"}"""))
        assertTrue(run("report_get").let { it.startsWith("[$id] 분기 보고 · ") && it.endsWith("노션 저장됨 https://www.notion.so/p1") })
        // A PDF begins with the four bytes %PDF; the DOCX is a zip whose word/document.xml must
        // hold the table cell 매출.
        assertEquals("%PDF", String(ReportFiles.file(ctx, id, "pdf").readBytes().copyOf(4)))
        ZipFile(ReportFiles.file(ctx, id, "docx")).use { assertTrue(String(it.getInputStream(it.getEntry("word/document.xml")).readBytes()).contains("매출")) }
    }

    @Test fun missingPermissionAnswersThePermissionText() {
        var out = ""
        // No permission is granted here; the reply is read back only after join waits for the
        // thread.
        thread { out = run("contacts_search", """{"name":"엄마"}""") }.join()
        assertTrue(out, out.startsWith("권한이 없어 못 함: 📒 연락처 찾기 권한을 허용해야 함"))
    }
}
