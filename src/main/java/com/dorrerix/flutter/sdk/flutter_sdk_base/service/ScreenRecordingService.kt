/*
 * Runs screen capture as a foreground service driven by start and stop intent actions. An
 * ACTION_START intent carries the projection permission result, output path and audio flag.
 * startRecording tears down any earlier session, goes foreground, then beginCapture gets a
 * MediaProjection and either hands it to ScreenRecorder or feeds a MediaRecorder surface through a
 * mirrored VirtualDisplay. The nullable fields hold the live session, and stopRecording releases
 * them and broadcasts ACTION_RECORDING_STOPPED to this package with the path. Teardown comes from
 * ACTION_STOP or from the projection's onStop callback, and both paths also drop the foreground
 * state and stop the service.
 */
package com.dorrerix.flutter.sdk.flutter_sdk_base.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.dorrerix.flutter.sdk.flutter_sdk_base.util.Logger
import com.dorrerix.flutter.sdk.flutter_sdk_base.capture.ScreenRecorder
import java.io.File

class ScreenRecordingService : Service() {
  
  /**
   * The action strings and extra keys are the contract with callers; receivers of
   * ACTION_RECORDING_STOPPED read the path under EXTRA_FILE_PATH.
   */
  companion object {
    const val ACTION_START = "com.dorrerix.flutter.sdk.flutter_sdk_base.service.ScreenRecordingService.START"
    const val ACTION_STOP = "com.dorrerix.flutter.sdk.flutter_sdk_base.service.ScreenRecordingService.STOP"
    const val ACTION_RECORDING_STOPPED = "com.dorrerix.flutter.sdk.flutter_sdk_base.service.ScreenRecordingService.RECORDING_STOPPED"
    const val EXTRA_RESULT_CODE = "resultCode"
    const val EXTRA_RESULT_DATA = "resultData"
    const val EXTRA_FILE_PATH = "filePath"
    const val EXTRA_HAS_AUDIO = "hasAudio"
    
    private const val CHANNEL_ID = "screen_record_channel"
    private const val NOTIFICATION_ID = 20993
  }
  
  /**
   * Live session state: one session sets either mediaRecorder plus virtualDisplay, or
   * screenRecorder, never both; stopRecording nulls each one.
   */
  private var mediaRecorder: MediaRecorder? = null
  private var screenRecorder: ScreenRecorder? = null
  private var mediaProjection: MediaProjection? = null
  private var virtualDisplay: VirtualDisplay? = null
  /**
   * Not reset by stopRecording, so every later stopRecording call broadcasts this path again.
   */
  private var filePath: String? = null
  private var hasAudio = false
  
  override fun onBind(intent: Intent?): IBinder? = null
  
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent has a null action and lands in the else branch, which only logs.
    when (intent?.action) {
      ACTION_START -> {
        startRecording(intent)
      }
      ACTION_STOP -> {
        stopService()
      }
      else -> {
        Logger.i("ScreenRecordingService: unknown action=${intent?.action}")
      }
    }
    // 不自动随系统重建服务
    return START_NOT_STICKY
  }
  
  private fun startRecording(intent: Intent) {
    // 如果已经在录制，先停止并清理资源
    stopRecording()
    
    // A missing result code defaults to RESULT_CANCELED; only resultData and the path are checked
    // here, and getMediaProjection judges the code.
    val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED)
    val resultData: Intent? = intent.getParcelableExtra(EXTRA_RESULT_DATA)
    filePath = intent.getStringExtra(EXTRA_FILE_PATH)
    hasAudio = intent.getBooleanExtra(EXTRA_HAS_AUDIO, false)
    
    // Checked before startForeground, so an invalid request never posts the notification.
    if (resultData == null || filePath.isNullOrEmpty()) {
      Logger.w("ScreenRecordingService: invalid start params, stop self")
      stopSelf()
      return
    }
    
    // Going foreground first is needed because recent Android versions only hand out a
    // MediaProjection to a running foreground service.
    startForeground(NOTIFICATION_ID, buildNotification())
    
    try {
      beginCapture(resultCode, resultData, filePath!!)
    } catch (e: Exception) {
      Logger.e(e, "ScreenRecordingService: failed to start recording")
      stopService()
    }
  }
  
  /**
   * Handles ACTION_STOP; resources are released and the broadcast sent before the service leaves
   * the foreground and stops.
   */
  private fun stopService() {
    stopRecording()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }
  
  private fun buildNotification(): Notification {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating the channel on every start is harmless, because an existing channel ID is kept; low
    // importance means no sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Screen Recording",
        NotificationManager.IMPORTANCE_LOW
      )
      manager.createNotificationChannel(channel)
    }
    
    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_warning)
      .setContentTitle("正在录制屏幕")
      .setContentText("屏幕录制进行中")
      .setOngoing(true)
    
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    // Tapping the notification opens the app's launcher activity; FLAG_IMMUTABLE is required for
    // PendingIntents on Android 12 and later.
    val pendingIntent = PendingIntent.getActivity(
      this,
      0,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    builder.setContentIntent(pendingIntent)
    return builder.build()
  }
  
  private fun beginCapture(resultCode: Int, resultData: Intent, targetFilePath: String) {
    val metrics = resources.displayMetrics
    var width = metrics.widthPixels
    var height = metrics.heightPixels
    // Video encoders commonly reject odd sizes, so each side is rounded down to even, e.g.
    // 1081x2341 becomes 1080x2340.
    if (width % 2 != 0) width--
    if (height % 2 != 0) height--
    
    if (targetFilePath.isEmpty()) throw IllegalArgumentException("ScreenRecordingService: targetFilePath is empty")
    // 确保目录存在
    try {
      // A failure to create the directory is only logged, and capture still goes ahead.
      File(targetFilePath).parentFile?.let { parent ->
        if (parent.exists().not()) parent.mkdirs()
      }
    } catch (e: Exception) {
      Logger.e(e, "ScreenRecordingService: failed to prepare output directory")
    }
    
    val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    val projection = mediaProjectionManager.getMediaProjection(resultCode, resultData)
    // The callback is registered before any virtual display is created, which Android 14 and later
    // require of a projection.
    projection.registerCallback(projectionCallback, Handler(Looper.getMainLooper()))
    mediaProjection = projection
    
    // Android 10+ 且需要音频时使用 ScreenRecorder 录制内部音频；否则使用 MediaRecorder（音频仅麦克风）
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasAudio) {
      val recorder = ScreenRecorder(
        context = this,
        mediaProjection = projection,
        width = width,
        height = height,
        densityDpi = resources.displayMetrics.densityDpi,
        outputPath = targetFilePath,
      )
      // The field is assigned before start(), so a throw still leaves it for stopRecording.
      screenRecorder = recorder
      recorder.start()
      Logger.d("ScreenRecordingService: using ScreenRecorder for internal audio")
    } else {
      // Android 12 及以上使用带 Context 的构造函数
      val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(this)
      } else {
        MediaRecorder()
      }
      // Stored at once, so stopRecording releases it if any step below throws.
      mediaRecorder = mr
      // MediaRecorder needs this order: sources, then output format, then encoders and sizes, then
      // prepare before start; any other order throws IllegalStateException.
      mr.setVideoSource(MediaRecorder.VideoSource.SURFACE)
      if (hasAudio) {
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
      }
      mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
      mr.setVideoSize(width, height)
      mr.setVideoFrameRate(30)
      // 12 * 1024 * 1024 is 12,582,912 bit/s of video; the audio rate below is 131,072 bit/s.
      mr.setVideoEncodingBitRate(12 * 1024 * 1024)
      if (hasAudio) {
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setAudioEncodingBitRate(128 * 1024)
        mr.setAudioSamplingRate(44100)
      }
      mr.setOutputFile(targetFilePath)
      mr.prepare()
      mr.start()
      
      // Built after prepare() because the recorder's input surface only exists from then on; the
      // display draws the screen straight into it.
      virtualDisplay = projection.createVirtualDisplay(
        "ScreenRecordingServiceVirtualDisplay",
        width,
        height,
        resources.displayMetrics.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        mr.surface,
        /* callback = */ null,
        /* handler = */ null
      )
    }
    
    Logger.d("ScreenRecordingService: recording started, path=$targetFilePath")
  }
  
  /**
   * Each resource is released in its own try block so that one failure does not skip the rest. The
   * order is the recorders, then the display, then the projection. It is called before every new
   * session, by stopService and by onStop.
   */
  private fun stopRecording() {
    try {
      // 优先停止 ScreenRecorder
      screenRecorder?.stop()
      screenRecorder = null
      
      // 停止 MediaRecorder
      val mr = mediaRecorder
      if (mr != null) {
        try {
          // stop() throws when no frames have arrived yet; release() still runs in finally either
          // way.
          mr.stop()
        } catch (e: Exception) {
          Logger.e(e, "ScreenRecordingService: failed to stop MediaRecorder")
        } finally {
          mr.release()
        }
      }
    } catch (e: Exception) {
      Logger.e(e, "ScreenRecordingService: error during stopRecording")
    } finally {
      mediaRecorder = null
    }
    
    // 释放 VirtualDisplay
    try { virtualDisplay?.release() } catch (e: Exception) {
      Logger.e(e, "ScreenRecordingService: error releasing VirtualDisplay")
    } finally {
      virtualDisplay = null
    }
    
    // 停止 MediaProjection
    try {
      mediaProjection?.let { projection ->
        projection.unregisterCallback(projectionCallback)
        projection.stop()
      }
    } catch (e: Exception) {
      Logger.e(e, "ScreenRecordingService: error stopping MediaProjection")
    } finally {
      mediaProjection = null
    }
    
    // 广播录制停止（包含 filePath）
    val path = filePath
    if (path != null) {
      val intent = Intent(ACTION_RECORDING_STOPPED)
      // setPackage limits delivery to this app's own receivers.
      intent.setPackage(packageName)
      intent.putExtra(EXTRA_FILE_PATH, path)
      sendBroadcast(intent)
      Logger.d("ScreenRecordingService: broadcast sent ACTION_RECORDING_STOPPED path=$path")
    }
  }
  
  /**
   * Runs on the main looper when the system or the user ends the projection, and shuts the whole
   * service down.
   */
  private val projectionCallback = object : MediaProjection.Callback() {
    override fun onStop() {
      super.onStop()
      Logger.d("ScreenRecordingService: MediaProjection onStop")
      stopRecording()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
  }
}
