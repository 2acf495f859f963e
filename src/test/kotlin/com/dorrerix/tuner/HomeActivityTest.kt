/*
 * Exercises the home screen's first-run flow: the privacy agreement, microphone permission
 * requests and changing the instrument. The value stored in BaseValue under "show_privacy" decides
 * whether the agreement dialog appears. Agreeing is remembered, so a second home shows no new
 * dialog, while declining finishes the activity. A denied microphone brings up a confirm dialog
 * whose button asks again, and pitch recording starts only after a grant.
 */
package com.dorrerix.tuner

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorrerix.base.BaseValue
import com.dorrerix.base.ui.CommonConfirmDialog
import com.dorrerix.base.ui.PrivacyAgreementDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Reads PitchUtil's private flag by reflection, so renaming that field breaks these tests at run
 * time, not at compile time.
 */
private fun PitchUtil.isRecording() =
    PitchUtil::class.java.getDeclaredField("isRecording").apply { isAccessible = true }.getBoolean(this)

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun privacyAgreementIsAskedUntilAgreed() {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as PrivacyAgreementDialog
        val content = dialog.findViewById<TextView>(R.id.tvContent)
        // Every clickable span in the agreement text is one link.
        val links = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        val urls = links.map { link ->
            link.onClick(content)
            // Each link opens the in-app web view and passes its address in the "extra_web_url"
            // extra.
            app.nextStartedActivity.also { assertEquals(WebViewActivity::class.java.name, it.component?.className) }
                .getStringExtra("extra_web_url")
        }
        // The links lead to exactly two distinct addresses.
        assertEquals(2, urls.toSet().size)
        assertTrue(urls.all { it!!.startsWith("https://agreements.example/") })
        dialog.findViewById<View>(R.id.btnAgree).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(home.isFinishing)

        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Still one dialog: the second home found the agreement stored and did not ask again.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is PrivacyAgreementDialog })

        // Clears the stored agreement so the third home asks again.
        BaseValue.save("show_privacy", false)
        val declined = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as PrivacyAgreementDialog).findViewById<View>(R.id.btnDisagree).performClick()
        assertTrue(declined.isFinishing)
    }

    @Test
    fun deniedMicrophoneAsksAgainUntilGranted() {
        BaseValue.save("show_privacy", true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val request = shadowOf(home).lastRequestedPermission
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The dialog exists only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as CommonConfirmDialog
        assertEquals("调音需要打开麦克风权限", dialog.findViewById<TextView>(R.id.tvTitle).text)
        // The dialog has no cancel button, so confirming is the only way on.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnCancel).visibility)
        assertFalse(home.pitchUtil.isRecording())

        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        val again = shadowOf(home).lastRequestedPermission
        // Confirming issues a new request rather than leaving the old one.
        assertNotEquals(request, again)
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        home.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Recording starts on a later looper pass, so the test waits instead of checking at once.
        TestHost.waitUntil { home.pitchUtil.isRecording() }
    }

    @Test
    fun changingTheInstrumentRebuildsTheStrings() {
        val home = TestHost.home()
        val strings = home.findViewById<LinearLayout>(R.id.stringsLayout)
        // The default instrument has six strings.
        assertEquals(6, strings.childCount)
        home.findViewById<Button>(R.id.instrumentBtn).performClick()
        val request = shadowOf(home).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(InstrumentActivity::class.java, request.intent).setup().get()
        // Picking the second entry finishes the picker with RESULT_OK.
        picker.findViewById<LinearLayout>(R.id.instrumentLayout).getChildAt(1).performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The result carries no data, so the choice reaches home through state the picker saved,
        // not through the intent.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(4, strings.childCount)
        assertEquals("尤克里里", home.findViewById<Button>(R.id.instrumentBtn).text)
    }
}
