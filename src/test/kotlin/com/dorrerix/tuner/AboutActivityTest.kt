/*
 * Robolectric tests of the about screen: one checks its name and version texts and that each
 * agreement and feedback entry starts WebViewActivity with its URL, the other that a quick double
 * tap on the icon toasts and copies the saved user id.
 */
package com.dorrerix.tuner

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dorrerix.tuner.entity.User
import com.dorrerix.tuner.entity.VipInfo
import com.dorrerix.tuner.utils.UserUtil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    /**
     * The shadow application records started activities for the assertions.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun aboutShowsTheAppAndOpensItsPages() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(about.getString(R.string.app_name), about.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("V1.0.3", about.findViewById<TextView>(R.id.tv_version).text.toString())
        mapOf(
            R.id.tv_user_agreement to Constants.H5_USER_AGREEMENT,
            R.id.tv_privacy_agreement to Constants.H5_PRIVACY_AGREEMENT,
            R.id.tv_feedback to Constants.H5_FEEDBACK,
        ).forEach { (id, url) ->
            about.findViewById<View>(id).performClick()
            // nextStartedActivity takes the oldest recorded intent, so each click's intent is
            // checked before the next click.
            val next = app.nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, next.component?.className)
            assertEquals(url, next.getStringExtra("extra_web_url"))
        }
    }

    @Test
    fun doubleTapOnTheIconCopiesTheUserId() {
        UserUtil.saveUser(User(VipInfo(), "10001"))
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val icon = about.findViewById<View>(R.id.iv_icon)
        icon.performClick()
        // Advancing the main looper by a second moves the clock on, so the next tap counts as a
        // first tap, as the assertNull shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        icon.performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
        // This tap follows the previous one at once, so the pair counts as a double tap.
        icon.performClick()
        assertEquals("用户id:10001", ShadowToast.getTextOfLatestToast())
        val clipboard = about.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds only the id, without the toast's prefix.
        assertEquals("10001", clipboard.primaryClip?.getItemAt(0)?.text.toString())
    }
}
