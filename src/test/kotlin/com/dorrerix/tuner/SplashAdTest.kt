/*
 * Checks the splash ad screens. They show an ad only for a request id registered with
 * SplashRequestManager, and showing it consumes the request. The hot-start variant keeps its own
 * layout even when a layout override is set. The helper passes the request id in the intent extra
 * the screens read.
 */
package com.dorrerix.tuner

import adcore.AdController
import adrequest.SplashRequestManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.dorrerix.flutter_sdk_ad.R as AdR
import com.dorrerix.flutter_sdk_ad.splash.HotSplashADActivity
import com.dorrerix.flutter_sdk_ad.splash.SplashADActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashAdTest {

    private fun <T : SplashADActivity> splash(type: Class<T>, requestId: String): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type).putExtra("flutter_sdk_ad.splash_request_id", requestId)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun pendingRequestShowsTheAdAndItsClickOpensTheBrowser() {
        // An id with no pending request finishes at once.
        assertTrue(splash(SplashADActivity::class.java, "none").isFinishing)

        SplashRequestManager.addOperation("request-1")
        val activity = splash(SplashADActivity::class.java, "request-1")
        val ad = activity.findViewById<ViewGroup>(AdR.id.adLayout).getChildAt(0) as TextView
        // Showing the ad removes the request, so the same id cannot show it twice.
        assertFalse(SplashRequestManager.hasOperation("request-1"))
        // Back is ignored while the ad shows.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // A click opens the landing page with ACTION_VIEW and closes the splash.
        ad.performClick()
        val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(AdController.LANDING_URL, browser.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hotStartKeepsTheDefaultLayout() {
        // The override is static, so it is cleared in finally to keep it away from other tests.
        SplashADActivity.layoutOverride = R.layout.activity_splash
        try {
            SplashRequestManager.addOperation("request-2")
            val activity = splash(HotSplashADActivity::class.java, "request-2")
            assertEquals(1, activity.binding.adLayout.childCount)
        } finally {
            SplashADActivity.layoutOverride = null
        }
    }
}
