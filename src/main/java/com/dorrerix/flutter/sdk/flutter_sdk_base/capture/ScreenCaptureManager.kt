/*
 * start registers a one-shot result launcher on the activity's registry and launches the system
 * consent screen; on approval it listens for the stop broadcast and starts ScreenRecordingService
 * in the foreground with the consent result, file path and audio flag. The shared instance holds
 * at most one pending launcher, which reset drops before each new request and again when the
 * result arrives. result reports success once the service start is requested, not once recording
 * begins, and onStopped later gets the path carried by the stop broadcast.
 */
package com.dorrerix.flutter.sdk.flutter_sdk_base.capture

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.dorrerix.flutter.sdk.flutter_sdk_base.service.ScreenRecordingService

/**
 * Asks for the screen capture consent and, once given, starts ScreenRecordingService.
 */
class ScreenCaptureManager private constructor() {

    private var launcher: ActivityResultLauncher<Intent>? = null

    fun start(
        activity: Activity,
        hasAudio: Boolean,
        filePath: String,
        result: (Boolean, Throwable?) -> Unit,
        onStopped: (String) -> Unit
    ) {
        reset()
        val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Requires a ComponentActivity; a launcher registered without a lifecycle owner stays
        // registered until unregister, which reset calls.
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "screen_capture", ActivityResultContracts.StartActivityForResult()
        ) { consent ->
            reset()
            val data = consent.data
            // Both a refusal and a missing result intent report failure and start nothing.
            if (consent.resultCode != Activity.RESULT_OK || data == null) {
                result(false, IllegalStateException("User denied screen capture"))
                return@register
            }
            listenStopped(activity.applicationContext, onStopped)
            val intent = Intent(activity, ScreenRecordingService::class.java).apply {
                action = ScreenRecordingService.ACTION_START
                putExtra(ScreenRecordingService.EXTRA_RESULT_CODE, consent.resultCode)
                putExtra(ScreenRecordingService.EXTRA_RESULT_DATA, data)
                putExtra(ScreenRecordingService.EXTRA_FILE_PATH, filePath)
                putExtra(ScreenRecordingService.EXTRA_HAS_AUDIO, hasAudio)
            }
            ContextCompat.startForegroundService(activity, intent)
            result(true, null)
        }
        launcher!!.launch(manager.createScreenCaptureIntent())
    }

    private fun listenStopped(context: Context, onStopped: (String) -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregistering first makes each receiver fire at most once.
                context.unregisterReceiver(this)
                onStopped(intent.getStringExtra(ScreenRecordingService.EXTRA_FILE_PATH) ?: "")
            }
        }
        val filter = IntentFilter(ScreenRecordingService.ACTION_RECORDING_STOPPED)
        // From API 33 the export flag is available, and NOT_EXPORTED keeps other apps from sending
        // to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    // 释放尚未回调的授权请求
    fun reset() {
        launcher?.unregister()
        launcher = null
    }

    companion object {
        val instance = ScreenCaptureManager()
    }
}
