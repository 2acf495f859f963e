/*
 * Runs the splash against an HTTP server on port 18080 and checks which screen it opens next and
 * what it stores. The first run logs in. Later runs refresh the VIP state and open home, even with
 * the server down. Failed responses show a toast and still leave the splash, but a body whose data
 * does not parse keeps the splash open. Tests that stop or replace the stub server restart it in
 * finally, so later tests find it running.
 */
package com.dorrerix.tuner

import android.os.Looper
import android.widget.TextView
import com.dorrerix.base.BaseValue
import com.dorrerix.base.ui.CommonConfirmDialog
import com.dorrerix.tuner.entity.User
import com.dorrerix.tuner.entity.VipInfo
import com.dorrerix.tuner.utils.UserUtil
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    /** Runs the splash until it finishes and returns the screen that it opened. */
    private fun splashOpens(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestHost.waitUntil { splash.isFinishing }
        return app.nextStartedActivity.component?.className
    }

    @Test
    fun laterStartRefreshesTheVipStateAndOpensHome() {
        TestHost.startServer()
        // The first run logs in and stores a user; its target screen is not checked here.
        splashOpens()
        // With an instrument stored, the splash opens home instead of the picker.
        BaseValue.save("instrument", 0)
        // A local VIP flag that the server's answer replaces, as the next check shows.
        UserUtil.saveVipInfo(VipInfo(validVip = true))
        assertEquals(HomeActivity::class.java.name, splashOpens())
        assertFalse(UserUtil.isVip())
        // With the server stopped, the splash still opens home. The server is restarted in finally
        // even if the assert fails.
        TestHost.stopServer()
        try {
            assertEquals(HomeActivity::class.java.name, splashOpens())
        } finally {
            TestHost.startServer()
        }
    }

    @Test
    fun homeShowsTheServersPopupOnlyWhenThereIsOne() {
        TestHost.startServer()
        // The stub serves its popup from this file. Deleting it in finally leaves no popup for the
        // second half.
        TestHost.popupFile.writeText("""{"title":"新版本","content":"更准了"}""")
        try {
            TestHost.home()
            TestHost.waitUntil { ShadowDialog.getLatestDialog() is CommonConfirmDialog }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("新版本", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
            assertEquals("更准了", dialog.findViewById<TextView>(R.id.tvContent).text.toString())
        } finally {
            TestHost.popupFile.delete()
        }
        // Clears recorded dialogs, so any dialog found later could only come from the second home.
        ShadowDialog.reset()
        TestHost.home()
        // A fixed wait for the network reply, then an idle to run whatever it posted. No dialog
        // may appear.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun responsesThatFailShowTheirMessageAndLeaveTheSplash() {
        // An unknown token: the server's error code and message.
        TestHost.startServer()
        // A token the stub does not know: the splash shows the server's message and opens the
        // picker.
        BaseValue.saveToken("unknown")
        UserUtil.saveUser(User(VipInfo(), "1"))
        assertEquals(InstrumentActivity::class.java.name, splashOpens())
        assertEquals("登录已失效", ShadowToast.getTextOfLatestToast())

        TestHost.stopServer()
        var status = 500
        var body = ""
        // Uses the stub's port, so the app's requests land here once the stub is stopped. Status
        // and body are read on each request, so the test can change them between runs.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
        server.start()
        try {
            // A failed HTTP status.
            assertEquals(InstrumentActivity::class.java.name, splashOpens())
            assertEquals("网络错误 500", ShadowToast.getTextOfLatestToast())

            // A login body without "data" is parsed whole.
            UserUtil.logout()
            status = 200
            // With no "data" wrapper, the whole body is read as the login entity, so the token
            // "whole" is stored.
            body = """{"code":200,"user":{"vipInfo":{},"userId":"7"},"token":"whole"}"""
            assertEquals(InstrumentActivity::class.java.name, splashOpens())
            assertEquals("whole", BaseValue.getToken())

            // Data that does not parse keeps the splash.
            UserUtil.logout()
            // "data" is a string where an object is expected: the splash stays open and no token
            // is stored.
            body = """{"code":200,"data":"x"}"""
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // There is no condition to wait for when nothing should happen, so this is a fixed
            // sleep followed by an idle.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(splash.isFinishing)
            assertEquals("", BaseValue.getToken())
        } finally {
            server.stop(0)
            TestHost.startServer()
        }
    }
}
