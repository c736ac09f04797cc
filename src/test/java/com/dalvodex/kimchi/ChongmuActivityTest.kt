package com.dalvodex.kimchi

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

/** 김치총무: the shopping room's search goes to the chat as a lowest-price request. */
@RunWith(RobolectricTestRunner::class)
class ChongmuActivityTest {
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun shopRoomAsksTheChatForTheLowestPrice() {
        val a = Robolectric.buildActivity(ChongmuActivity::class.java).setup().get()
        // The room chip: its label sits in the clickable chip.
        (views(a.window.decorView).first { it is TextView && it.text.toString() == a.getString(R.string.cm_room_shop) && (it.parent as View).hasOnClickListeners() }
            .parent as View).performClick()
        (views(a.window.decorView).first { it is EditText && it.hint?.toString() == a.getString(R.string.cm_shop_hint) } as EditText).setText("에어팟")
        views(a.window.decorView).first { it.contentDescription?.toString() == a.getString(R.string.cm_t_lowest) }.performClick()
        assertEquals(a.getString(R.string.cm_ask_lowest, "에어팟"), shadowOf(a).nextStartedActivity.getStringExtra("do_ask"))
    }
}
