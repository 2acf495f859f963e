/*
 * Serves the Flutter host API for screen capture on Android. A start checks for an activity, asks
 * for microphone permission when audio is wanted, then hands off to ScreenCaptureManager. A stop
 * sends a stop action to ScreenRecordingService and waits for its broadcast. Attach and detach
 * callbacks register and remove activityBinding, the lifecycle observer and the permission
 * listener together. pendingAudioRequest parks a start during the permission dialog, and
 * pendingResult parks a stop until stopReceiver answers with the recorded path.
 */
package com.dorrerix.flutter.sdk.flutter_sdk_base.pigeonsimpl

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dorrerix.flutter.sdk.flutter_sdk_base.service.ScreenRecordingService
import com.dorrerix.flutter.sdk.flutter_sdk_base.util.Logger
import com.dorrerix.flutter.sdk.flutter_sdk_base.pigeons.MediaCaptureApi
import com.dorrerix.flutter.sdk.flutter_sdk_base.capture.ScreenCaptureManager
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

class MediaCapturePigeonImpl : PigeonPluginBase(),
    MediaCaptureApi.HostApi,
    DefaultLifecycleObserver,
    PluginRegistry.RequestPermissionsResultListener {

    /**
     * Tags the RECORD_AUDIO request so onRequestPermissionsResult can ignore results for other
     * requests.
     */
    private val audioPermissionRequestCode = 39186
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Holds the one start call waiting on the permission dialog; a new parked start replaces it.
     */
    private var pendingAudioRequest: StartRequest? = null
    /**
     * Set only when a stop comes with a result; stopReceiver answers and clears it.
     */
    private var pendingResult: MediaCaptureApi.StopResult? = null

    private data class StartRequest(
        val hasAudio: Boolean,
        val filePath: String,
        val result: MediaCaptureApi.StartResult
    )

    /**
     * A config change produces a new activity, so the observer and listener are added again to it.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        super.onReattachedToActivityForConfigChanges(binding)
        activityBinding = binding
        (activityBinding?.activity as? LifecycleOwner)?.lifecycle?.addObserver(this)
        activityBinding?.addRequestPermissionsResultListener(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        super.onAttachedToActivity(binding)
        activityBinding = binding
        (activityBinding?.activity as? LifecycleOwner)?.lifecycle?.addObserver(this)
        activityBinding?.addRequestPermissionsResultListener(this)
    }

    /**
     * The observer is removed before activityBinding is cleared, while the current activity can
     * still be found.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        (getCurrentActivity() as? LifecycleOwner)?.lifecycle?.removeObserver(this)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        super.onDetachedFromActivityForConfigChanges()
    }

    override fun onDetachedFromActivity() {
        (getCurrentActivity() as? LifecycleOwner)?.lifecycle?.removeObserver(this)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        super.onDetachedFromActivity()
    }

    /**
     * Runs when the observed activity stops; there is no Flutter result to answer, so stopCapture
     * gets null and registers no receiver.
     */
    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
        Logger.d("MediaCapturePigeonImpl.onStop: stopping screen capture as app goes to background")
        stopCapture(null)
    }

    override fun startScreenCapture(
        hasAudio: Boolean,
        filePath: String,
        result: MediaCaptureApi.StartResult
    ) {
        Logger.d("MediaCapturePigeonImpl.startScreenCapture hasAudio=%s filePath=%s", hasAudio, filePath)
        val activity = getCurrentActivity()
        if (activity == null) {
            Logger.w("MediaCapturePigeonImpl.startScreenCapture called but activity is null")
            result.error(IllegalStateException("Activity is null, cannot start screen capture"))
            return
        }
        // Without audio, or with permission already granted, the request skips the dialog and
        // starts at once.
        if (hasAudio && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingAudioRequest = StartRequest(hasAudio, filePath, result)
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                audioPermissionRequestCode
            )
            // The result stays unanswered here; onRequestPermissionsResult completes it later.
            return
        }
        startCapture(hasAudio, filePath, result)
    }

    override fun stopScreenCapture(result: MediaCaptureApi.StopResult) {
        Logger.d("MediaCapturePigeonImpl.stopScreenCapture")
        stopCapture(result)
    }

    override fun startAudioCapture(filePath: String, result: MediaCaptureApi.StartResult) {
        Logger.d("MediaCapturePigeonImpl.startAudioCapture filePath=%s", filePath)
        result.success()
    }

    override fun stopAudioCapture(result: MediaCaptureApi.StopResult) {
        Logger.d("MediaCapturePigeonImpl.stopAudioCapture")
        result.success("")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == audioPermissionRequestCode) {
            val request = pendingAudioRequest
            // Cleared before the outcome is checked, so a repeated callback finds null and starts
            // nothing twice.
            pendingAudioRequest = null
            if (request == null) {
                return false
            }
            // An empty grantResults, as when the dialog is dismissed, counts as a denial.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (granted) {
                startCapture(request.hasAudio, request.filePath, request.result)
            } else {
                request.result.error(IllegalStateException("User denied audio permission"))
            }
            // True tells the plugin registry this result was handled here.
            return true
        }
        return false
    }

    private fun startCapture(
        hasAudio: Boolean,
        filePath: String,
        result: MediaCaptureApi.StartResult
    ) {
        // Fetched again because this may run after the permission dialog, by which point the
        // activity may have gone.
        val activity = getCurrentActivity()
        if (activity == null) {
            result.error(IllegalStateException("Activity is null"))
            return
        }
        ScreenCaptureManager.instance.start(
            activity = activity,
            hasAudio = hasAudio,
            filePath = filePath,
            result = { success, error ->
                if (success) {
                    result.success()
                } else {
                    // A failure with no error still reaches Flutter as an error, never as a silent
                    // success.
                    result.error(error ?: IllegalStateException("Failed to start screen capture"))
                }
            },
            onStopped = { path ->
                Logger.d("MediaCapturePigeonImpl.onStopped path=%s", path)
            }
        )
    }

    private fun stopCapture(result: MediaCaptureApi.StopResult?) {
        // With no activity the method returns at once: no receiver is registered, no stop is sent
        // and a waiting result gets an error.
        val activity = getActivityForService() ?: run {
            result?.error(IllegalStateException("Activity is null, cannot stop screen capture"))
            return
        }
        result?.let {
            pendingResult = it
            val filter = IntentFilter(ScreenRecordingService.ACTION_RECORDING_STOPPED)
            // The export-flag overload exists only from API 33; RECEIVER_NOT_EXPORTED limits the
            // receiver to broadcasts from this app. The application context keeps it past the
            // activity, until the broadcast answers the stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.applicationContext.registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                activity.applicationContext.registerReceiver(stopReceiver, filter)
            }
        }
        // The stop is an action on the running service rather than a direct call, so the result
        // arrives later through the broadcast.
        val intent = Intent(activity, ScreenRecordingService::class.java).apply {
            action = ScreenRecordingService.ACTION_STOP
        }
        activity.startService(intent)
        ScreenCaptureManager.instance.reset()
    }

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The check repeats the filter's action so an unexpected intent cannot complete
            // pendingResult.
            if (intent == null || intent.action != ScreenRecordingService.ACTION_RECORDING_STOPPED) return
            val filePath = intent.getStringExtra(ScreenRecordingService.EXTRA_FILE_PATH)
            Logger.d("MediaCapturePigeonImpl: received ACTION_RECORDING_STOPPED path=$filePath")
            try {
                // The receiver removes itself after its first matching broadcast, because each
                // stop with a result registers it again.
                context?.unregisterReceiver(this)
            } catch (e: Exception) {
                Logger.e(e, "MediaCapturePigeonImpl: failed to unregister receiver")
            }
            // A broadcast without a filePath extra answers with an empty string.
            this@MediaCapturePigeonImpl.pendingResult?.success(filePath ?: "")
            this@MediaCapturePigeonImpl.pendingResult = null
        }
    }

}
