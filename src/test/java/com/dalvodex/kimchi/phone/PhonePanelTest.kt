/*
 * Opens MainActivity with onboarding done, app lock off and the LLM URL set to a local address on
 * port 1, then shows PhonePanel and works its sheet through view lookups by label. It checks the
 * toasts for an unknown app name, a trim range whose end precedes its start, a valid range with no
 * video chosen, and the torch tile, then that redraw after dismissing leaves the dialog closed.
 */
package com.dalvodex.kimchi.phone

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvodex.kimchi.MainActivity
import com.dalvodex.kimchi.Prefs
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The phone panel's tiles and inputs tell what they could not do. */
@RunWith(RobolectricTestRunner::class)
class PhonePanelTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Flattens the tree into v followed by all its descendants, depth first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun panelSaysWhatItCouldNotDo() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        Prefs.setOnboarded(ctx, true); Prefs.setAppLock(ctx, false)
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putString("llm_base_url", "http://127.0.0.1:1").commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val panel = PhonePanel(a).apply { show() }
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // Finds the first TextView whose text equals the translated label; throws if the sheet has
        // none.
        fun tile(label: Int) = views(sheet).first { it is TextView && it.text.toString() == a.tr(label) }
        // Clicks the trim tile, types range into the first EditText of the dialog it opens,
        // confirms, then drains the main looper so the resulting toast is posted.
        fun trim(range: String) {
            tile(R.string.p_trim).performClick()
            val ask = ShadowDialog.getLatestDialog() as AlertDialog
            (views(ask.window!!.decorView).first { it is EditText } as EditText).setText(range)
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        (views(sheet).first { it is EditText && it.hint?.toString() == a.tr(R.string.p_app_hint) } as EditText)
            .apply { setText("없는앱") }.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(a.tr(R.string.p_app_not_found, "없는앱"), ShadowToast.getTextOfLatestToast())
        // Seconds may carry decimals; an end before the start is refused before any edit.
        trim("4 ~ 1.5")
        assertEquals(a.tr(R.string.p_trim_bad), ShadowToast.getTextOfLatestToast())
        // Both separators are read: this range passes the range check and fails only because no
        // video is chosen.
        trim("1.5-4")
        assertEquals(a.tr(R.string.p_need_video), ShadowToast.getTextOfLatestToast())
        // Reset so the torch check sees only its own toast.
        ShadowToast.reset()
        tile(R.string.p_torch_on).performClick()
        assertNotNull(ShadowToast.getTextOfLatestToast())
        // Work that ends after the user closed the panel leaves it closed.
        panel.dlg!!.dismiss(); panel.redraw()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
