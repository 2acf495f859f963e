// Stand-in for the internal-audio screen recorder, which drives the device's encoders: stop()
// writes the output file.
package com.dorrerix.flutter.sdk.flutter_sdk_base.capture

import android.content.Context
import android.media.projection.MediaProjection
import java.io.File

class ScreenRecorder(
    context: Context,
    mediaProjection: MediaProjection,
    private val width: Int,
    private val height: Int,
    densityDpi: Int,
    private val outputPath: String,
) {
    private var started = 0L

    fun start() {
        started = System.currentTimeMillis()
    }

    fun stop() {
        File(outputPath).writeText("screen ${width}x$height, ${System.currentTimeMillis() - started} ms\n")
    }
}
