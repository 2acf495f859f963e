/*
 * On a first start with the stub server running, the splash logs in, finishes, and opens the
 * instrument picker with "isFromGuide" set to true.
 */
package com.dorrerix.tuner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun firstStartLogsInAndOpensThePicker() {
        TestHost.startServer()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Login is asynchronous, so the looper runs until the splash finishes.
        TestHost.waitUntil { splash.isFinishing }
        val next = app.nextStartedActivity
        assertEquals(InstrumentActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("isFromGuide", false))
    }
}
