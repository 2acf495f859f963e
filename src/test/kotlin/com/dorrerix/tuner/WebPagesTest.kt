/*
 * Robolectric tests for the two web screens. Each test builds an activity from an intent whose
 * extra carries the URL, then reads the last loaded URL from the WebView's shadow. The captcha
 * test shares state across its steps: the token saved through BaseValue, the process-wide
 * CookieManager and the ticket callback on CaptchaHelper. So the order of its steps matters.
 */
package com.dorrerix.tuner

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import captcha.CaptchaHelper
import com.dorrerix.base.BaseValue
import com.dorrerix.sdk.common.R as SdkR
import com.dorrerix.webview.WVJBWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {

    @Suppress("UNCHECKED_CAST")
    private fun captcha(url: String): Activity {
        val intent = Intent().setClassName("com.dorrerix.tuner", "com.dorrerix.sdk.common.captha.web.SecurityWebViewActivity")
            .putExtra("extra_web_view_url", url)
        // The screen class is named only by a string and loaded reflectively, so this cast is
        // unchecked, which is what the suppression covers.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume, so the returned screen has
        // already read its URL and may already be finishing.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun webViewActivityLoadsItsUrl() {
        val intent = Intent().putExtra(WebViewActivity.EXTRA_WEB_URL, Constants.H5_FEEDBACK)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // This expects the WebView to be the first child of the content frame.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WVJBWebView
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(Constants.H5_FEEDBACK, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun captchaScreenSetsCookiesForTrustedPagesAndHandsOnTheTicket() {
        BaseValue.saveToken("tk")
        val cookies = CookieManager.getInstance()
        // A host outside the service domain keeps the screen open but must leave no service
        // cookie. This runs first, while no cookie for that domain has been set.
        assertFalse(captcha("https://other.example/verify").isFinishing)
        assertNull(cookies.getCookie(".service-one.example"))

        val tickets = mutableListOf<String>()
        CaptchaHelper.setTicketCallback { tickets.add(it) }
        val url = "https://captcha.service-one.example/verify"
        val activity = captcha(url)
        val webView = activity.findViewById<WVJBWebView>(SdkR.id.webView)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        val cookie = cookies.getCookie(".service-one.example")
        // The value of qz-client is checked only as a prefix, so any client value passes.
        listOf("qz-token=tk", "qz-package=com.dorrerix.tuner_android:1.0.3", "qz-client=").forEach {
            assertTrue(cookie, cookie.contains(it))
        }
        // Feeds one bridge message, as if the page had called the verifyCaptcha handler with
        // ticket t-1. The screen must pass it to the callback and close.
        webView.dispatchMessages("""[{"handlerName":"verifyCaptcha","data":{"ticket":"t-1"}}]""")
        assertEquals(listOf("t-1"), tickets)
        assertTrue(activity.isFinishing)

        // An empty URL makes the screen finish during setup.
        assertTrue(captcha("").isFinishing)
        val back = captcha(url)
        back.findViewById<View>(SdkR.id.backButton).performClick()
        assertTrue(back.isFinishing)
    }
}
