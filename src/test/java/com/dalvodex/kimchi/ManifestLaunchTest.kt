/*
 * Robolectric checks on the merged manifest and on SettingsActivity: the launcher query must
 * resolve to MainActivity alone, and a SettingsActivity built with setup() must show its title
 * text and the payment limit saved beforehand in Prefs.
 */
package com.dalvodex.kimchi

import android.content.Intent
import android.widget.Spinner
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The linked manifest names MainActivity as the launcher, and a declared screen opens with its Korean texts. */
@RunWith(RobolectricTestRunner::class)
class ManifestLaunchTest {
    /**
     * Collects, depth first, the text of every TextView under v; any other leaf view adds nothing,
     * so a tree with no TextView gives an empty list.
     */
    private fun texts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    @Test fun launcherAndSettingsScreenOpen() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails if no activity, or more than one, answers MAIN with LAUNCHER in this
        // package.
        assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(texts(settings.window.decorView).any { it.contains(tr(app, R.string.s_title)) })
    }

    @Test fun lowestPaymentLimitSavedIsShownAgain() {
        // Saved before the activity is built so it is read back on setup; a spinner must then have
        // selected the s_won item formatted with 10,000.
        Prefs.setAutoPayLimit(RuntimeEnvironment.getApplication(), 10_000)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun spinners(v: View): List<Spinner> = (v as? Spinner)?.let { listOf(it) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { spinners(g.getChildAt(it)) } } ?: emptyList()
        assertTrue(spinners(settings.window.decorView).any { it.selectedItem == tr(settings, R.string.s_won, "10,000") })
    }
}
