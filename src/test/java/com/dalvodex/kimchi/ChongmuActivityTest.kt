/*
 * Opens ChongmuActivity under Robolectric and works it through its visible views, found by their
 * shown text, hint or content description from string resources. One test switches to the lounge
 * room and adds the same memo twice, expecting a duplicate toast and a single stored memo. The
 * other switches to the shopping room, types a product and taps the lowest-price button, expecting
 * a started intent whose do_ask extra holds the formatted question.
 */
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

/** 김치총무: the lounge's memo board and the shopping room's search. */
@RunWith(RobolectricTestRunner::class)
class ChongmuActivityTest {
    /**
     * Depth-first flattening of the view tree, root included.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun sameMemoTwiceIsKeptOnceAndTold() {
        // Opens the activity; the lounge memo board is then reached by tapping its room chip.
        val a = Robolectric.buildActivity(ChongmuActivity::class.java).setup().get()
        fun all() = views(a.window.decorView)
        (all().filterIsInstance<TextView>().first { it.text.toString() == a.getString(R.string.cm_room_lounge) }.parent as View).performClick()
        // Idles so the room switch has finished before the memo field is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The field and the add button are looked up again on each pass rather than kept.
        repeat(2) {
            all().filterIsInstance<EditText>().first { it.hint == a.getString(R.string.cm_memo_hint) }.setText("우유 사기")
            all().first { it.contentDescription == a.getString(R.string.cm_memo_add) }.performClick()
        }
        // The second add must show the duplicate toast.
        assertEquals(a.getString(R.string.cm_memo_dup), ShadowToast.getTextOfLatestToast())
        // Chongmu.memos must still hold the memo only once.
        assertEquals(listOf("우유 사기"), Chongmu.memos(a).map { it.text })
    }

    @Test fun shopRoomAsksTheChatForTheLowestPrice() {
        val a = Robolectric.buildActivity(ChongmuActivity::class.java).setup().get()
        // The room chip: its label sits in the clickable chip.
        (views(a.window.decorView).first { it is TextView && it.text.toString() == a.getString(R.string.cm_room_shop) && (it.parent as View).hasOnClickListeners() }
            .parent as View).performClick()
        (views(a.window.decorView).first { it is EditText && it.hint?.toString() == a.getString(R.string.cm_shop_hint) } as EditText).setText("에어팟")
        // The lowest-price button is found by its content description.
        views(a.window.decorView).first { it.contentDescription?.toString() == a.getString(R.string.cm_t_lowest) }.performClick()
        // The question is expected as the string resource formatted with the typed product.
        assertEquals(a.getString(R.string.cm_ask_lowest, "에어팟"), shadowOf(a).nextStartedActivity.getStringExtra("do_ask"))
    }
}
