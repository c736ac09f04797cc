/*
 * Saves a markdown report through ReportStore with pdf as its format and attaches a link with
 * setNotion. It then checks the listing, the PDF written under filesDir/reports and the DOCX that
 * ReportFiles builds. Last, remove must delete both the entry and the PDF.
 */
package com.dalvodex.kimchi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile

/**
 * ShadowPdfDocument lets PdfDocument write a file on the JVM host, so the saved PDF can be checked
 * for its %PDF header.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class ReportFilesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun savedReportIsListedAndMadeIntoPdfAndDocx() {
        // The body holds a heading, a task item and a markdown table, so the DOCX check can look
        // for a Word table element.
        val id = ReportStore.add(ctx, "분기 보고", "## 결론\n- [ ] 할 일\n\n| 항목 | 값 |\n|---|---|\n| 매출 | 120 |", "pdf")
        ReportStore.setNotion(ctx, id, "https://www.notion.so/p1")
        val e = ReportStore.list(ctx).getJSONObject(0)
        assertEquals(id, e.getString("id"))
        assertEquals("https://www.notion.so/p1", e.getString("notion"))
        val pdf = File(ctx.filesDir, "reports/$id.pdf")
        assertEquals("%PDF", String(pdf.readBytes().copyOf(4)))
        ZipFile(ReportFiles.file(ctx, id, "docx")).use { z ->
            val doc = String(z.getInputStream(z.getEntry("word/document.xml")).readBytes())
            assertTrue(doc.contains("분기 보고") && doc.contains("<w:tbl>") && doc.contains("매출"))
        }
        ReportStore.remove(ctx, id)
        assertEquals(0, ReportStore.list(ctx).length())
        assertFalse(pdf.exists())
    }
}
