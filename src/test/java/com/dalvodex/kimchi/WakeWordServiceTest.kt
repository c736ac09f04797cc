/*
 * Turns WakeWordService on and then off through set, checking after each call that on reports the
 * new state and that the shadow application recorded a start or stop request naming the service
 * class; each next* call reads the request just issued, so the order of calls matters.
 */
package com.dalvodex.kimchi

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The wake-word switch starts the listening service and stops it again. */
@RunWith(RobolectricTestRunner::class)
class WakeWordServiceTest {
    @Test fun switchStartsAndStopsTheService() {
        val app: Application = RuntimeEnvironment.getApplication()
        WakeWordService.set(app, true)
        assertTrue(WakeWordService.on(app))
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        WakeWordService.set(app, false)
        assertFalse(WakeWordService.on(app))
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
