/*
 * Checks DoListActivity in Korean: every section of DoListData must be listed. Searching and then
 * tapping an item must open a sheet that walks its slots one at a time, mixing a preset choice, a
 * typed answer and another choice, before handing the composed request to MainActivity. tap finds
 * a view by text or content description and idles the main looper after each click, so the next
 * state is on screen before the next lookup.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DoListActivityTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Sets the app language before the activity is built, so the Korean labels the tests look for
     * are the ones shown.
     */
    @Before fun korean() {
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putString("app_lang", "ko").commit()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(root: View, text: String) {
        // && binds tighter than ||, so this matches a TextView with that text or any view with
        // that description.
        val t = views(root).firstOrNull { it is TextView && it.text.toString() == text || it.contentDescription?.toString() == text }
            ?: error("no '$text' in ${texts(root)}")
        // A missing view fails with the texts that were on screen.
        t.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test fun listsTheSections() {
        val a = Robolectric.buildActivity(DoListActivity::class.java).setup().get()
        val shown = texts(a.window.decorView)
        // The section name doubles as the failure message.
        DoListData.SECTIONS.forEach { assertTrue(it.ko, it.ko in shown) }
    }

    @Test fun formWalksItsSlotsAndHandsTheRequestToChat() {
        val a = Robolectric.buildActivity(DoListActivity::class.java).setup().get()
        // The search narrows the list so the item to tap is shown.
        a.searchField.setText("축의금")
        tap(a.window.decorView, "축의금 얼마")
        // The slot sheet is the newest dialog.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        tap(sheet, "결혼식")
        // 둘째 칸은 직접 적는다.
        tap(sheet, "✏️ 직접 적기")
        // The typed-answer step is expected to show exactly one text field.
        views(sheet).filterIsInstance<EditText>().single().setText("대학 선배")
        tap(sheet, "확인")
        tap(sheet, "못 가요")
        assertTrue("이대로 할까요?" in texts(sheet))
        tap(sheet, "이대로 해줘")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component?.className)
        // The handed-on intent must pass Trusted.ok, which the chat requires of asks it takes.
        assertTrue(Trusted.ok(ctx, i))
        // The request is the item line followed by one "- slot: value" line per answered slot, in
        // slot order.
        assertEquals("축의금 얼마 내야 할지 알려 줘\n- 경조사: 결혼식\n- 사이: 대학 선배\n- 참석: 못 가요", i.getStringExtra("do_ask"))
        assertEquals("축의금 얼마 내야 할지 알려 줘", i.getStringExtra("do_skill"))
    }
}
