package com.dalvodex.kimchi

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChongmuActivityTest {
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun sameMemoTwiceIsKeptOnceAndTold() {
        val a = Robolectric.buildActivity(ChongmuActivity::class.java).setup().get()
        fun all() = views(a.window.decorView)
        (all().filterIsInstance<TextView>().first { it.text.toString() == a.getString(R.string.cm_room_lounge) }.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        repeat(2) {
            all().filterIsInstance<EditText>().first { it.hint == a.getString(R.string.cm_memo_hint) }.setText("우유 사기")
            all().first { it.contentDescription == a.getString(R.string.cm_memo_add) }.performClick()
        }
        assertEquals(a.getString(R.string.cm_memo_dup), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("우유 사기"), Chongmu.memos(a).map { it.text })
    }
}
