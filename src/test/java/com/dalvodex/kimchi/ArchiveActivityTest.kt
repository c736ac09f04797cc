/*
 * Saves one report through ReportStore and opens ArchiveActivity, then checks that the report's
 * title is listed and that tapping the share label starts a chooser. The chooser's wrapped send
 * intent must carry the report's full markdown text.
 */
package com.dalvodex.kimchi

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArchiveActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun listsASavedReportAndSharesIt() {
        ReportStore.add(ctx, "분기 보고", "# 분기 보고\n\n매출이 늘었다.")
        val a = Robolectric.buildActivity(ArchiveActivity::class.java).setup().get()
        // Collected once, before any click, from the activity's whole view tree.
        val tv = views(a.window.decorView).filterIsInstance<TextView>()
        assertTrue(tv.any { it.text.toString() == "분기 보고" })
        tv.first { it.text.toString() == a.getString(R.string.c_share) }.performClick()
        // The started activity is the chooser; the send intent sits inside it under EXTRA_INTENT.
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("# 분기 보고\n\n매출이 늘었다.", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
