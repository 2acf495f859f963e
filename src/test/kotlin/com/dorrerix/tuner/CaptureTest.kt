/*
 * Drives screen capture end to end under Robolectric. The plugin asks for projection consent,
 * starts the recording service with the target path, then stops it and passes the path back
 * through the stop callback. Each test builds its own activity, binding and plugin, and a
 * start-result recorder that logs every start answer. The helper depends on a fixed order of
 * steps: start, consent, service start, stop, service stop, and then a main-looper idle. With
 * audio requested and no microphone grant, the start instead waits for a permission answer.
 */
package com.dorrerix.tuner

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.dorrerix.flutter.sdk.flutter_sdk_base.pigeonsimpl.MediaCapturePigeonImpl
import com.dorrerix.flutter.sdk.flutter_sdk_base.service.ScreenRecordingService
import com.dorrerix.flutter.sdk.flutter_sdk_base.pigeons.MediaCaptureApi
import java.io.File
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    /**
     * Shadow of the application, used to pop the services the plugin starts and to grant
     * permissions.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    private val binding = ActivityPluginBinding(activity)
    /**
     * Attached at construction so the binding can route activity and permission results to the
     * plugin, which the denied-microphone test relies on.
     */
    private val plugin = MediaCapturePigeonImpl().apply { onAttachedToActivity(binding) }
    /**
     * Holds one entry per start answer: null for success, or the Throwable passed to error.
     */
    private val started = mutableListOf<Throwable?>()
    private val startResult = object : MediaCaptureApi.StartResult {
        override fun success() { started.add(null) }
        override fun error(error: Throwable) { started.add(error) }
    }

    /** Starts capture to [path], gives consent, runs the service's start and stop; returns the stop's answers. */
    private fun captureThroughTheService(hasAudio: Boolean, path: String): List<String> {
        plugin.startScreenCapture(hasAudio, path, startResult)
        // The plugin launches the consent screen for a result. Answering it with RESULT_OK and a
        // fake projection token is what produces the service start.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, TestHost.projectionConsent())
        val start = app.nextStartedService
        assertEquals(ScreenRecordingService.ACTION_START, start.action)
        assertEquals(path, start.getStringExtra(ScreenRecordingService.EXTRA_FILE_PATH))
        // Success comes only after consent, and only once.
        assertEquals(listOf<Throwable?>(null), started)

        // Robolectric records started services without running them, so the service is built here
        // and fed the plugin's intents by hand.
        val service = Robolectric.buildService(ScreenRecordingService::class.java).create().get()
        service.onStartCommand(start, 0, 1)
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("ScreenRecordingService: recording started") })
        val stopped = mutableListOf<String>()
        plugin.stopScreenCapture(object : MediaCaptureApi.StopResult {
            override fun success(result: String) { stopped.add(result) }
            // Any stop error fails the test by rethrowing it.
            override fun error(error: Throwable) = throw error
        })
        val stop = app.nextStartedService
        assertEquals(ScreenRecordingService.ACTION_STOP, stop.action)
        service.onStartCommand(stop, 0, 2)
        // Runs anything the stop posted to the main looper, so the stop answer has arrived before
        // the list is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return stopped
    }

    @Test
    fun captureStartsAfterConsentAndStopsWithItsPath() {
        // Gives a unique temp name whose file is then deleted, so the test starts with nothing at
        // that path.
        val path = File.createTempFile("capture", ".mp4").apply { delete() }.path
        assertEquals(listOf(path), captureThroughTheService(false, path))
    }

    @Test
    fun captureWithAudioGrantedWritesTheFile() {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        val file = File.createTempFile("capture", ".mp4").apply { delete() }
        assertEquals(listOf(file.path), captureThroughTheService(true, file.path))
        assertTrue(file.exists())
    }

    @Test
    fun captureWithAudioFailsWhenTheMicrophoneIsDenied() {
        // Without the microphone grant, nothing is answered yet.
        plugin.startScreenCapture(true, "unused.mp4", startResult)
        assertTrue(started.isEmpty())
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // Returns true because the plugin claims this request and reports the error once. The
        // repeat below returns false, so a second result for the same request is not handled.
        assertTrue(binding.onRequestPermissionsResult(39186, arrayOf(Manifest.permission.RECORD_AUDIO), denied))
        assertEquals("User denied audio permission", started.single()?.message)
        assertFalse(binding.onRequestPermissionsResult(39186, arrayOf(Manifest.permission.RECORD_AUDIO), denied))
    }
}
