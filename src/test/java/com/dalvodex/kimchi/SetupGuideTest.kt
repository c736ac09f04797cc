/*
 * Calls the phone_more tool with what=setup through ToolRegistry, one action at a time on a shared
 * ToolEnv. After each step it checks the saved preference and what SetupGuide reports as left.
 * Setting the name must queue the autofill step's card in env.cards. Skipping autofill and setting
 * the briefing hour leave only aitel, and done clears the list.
 */
package com.dalvodex.kimchi

import android.content.Context
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** phone_more what=setup walks the first-run steps and queues the next step's card. */
@RunWith(RobolectricTestRunner::class)
class SetupGuideTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Each pair becomes one more field of the tool's JSON arguments next to what=setup; for
     * example, "hour" to 7 is put as an integer.
     */
    private fun setup(env: ToolEnv, vararg kv: Pair<String, Any>): String =
        ToolRegistry.run(env, "phone_more", JSONObject().put("what", "setup").apply { kv.forEach { put(it.first, it.second) } })

    @Test fun stepsAreSetAndTheNextCardIsQueued() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        val env = ToolEnv(ctx, Store(ctx))
        assertTrue(setup(env, "action" to "status").contains("name, autofill, briefing, aitel"))

        setup(env, "action" to "name", "value" to "민지")
        assertEquals("민지", Prefs.getUserName(ctx))
        assertEquals(tr(ctx, R.string.ob_autofill_title), env.cards.getJSONObject(0).getString("question"))

        setup(env, "action" to "skip", "step" to "autofill")
        setup(env, "action" to "briefing", "hour" to 7)
        assertEquals(7, Prefs.getBriefingHour(ctx))
        assertEquals(listOf("aitel"), SetupGuide.left(ctx))

        setup(env, "action" to "done")
        assertTrue(SetupGuide.left(ctx).isEmpty())
    }
}
