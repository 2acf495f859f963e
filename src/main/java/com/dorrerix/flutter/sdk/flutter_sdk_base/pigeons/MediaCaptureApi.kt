/*
 * Declares the host calls Flutter makes to start and stop screen or audio capture; each answers
 * through a result object, and a successful stop returns a String.
 */
package com.dorrerix.flutter.sdk.flutter_sdk_base.pigeons

/**
 * The screen capture host API that the Flutter side calls.
 */
object MediaCaptureApi {
    interface StartResult {
        fun success()
        fun error(error: Throwable)
    }

    interface StopResult {
        fun success(result: String)
        fun error(error: Throwable)
    }

    interface HostApi {
        fun startScreenCapture(hasAudio: Boolean, filePath: String, result: StartResult)
        fun stopScreenCapture(result: StopResult)
        fun startAudioCapture(filePath: String, result: StartResult)
        fun stopAudioCapture(result: StopResult)
    }
}
