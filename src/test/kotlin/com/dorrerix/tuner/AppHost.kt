/*
 * run picks a scenario from the host.mode system property, which main sets from its first argument
 * before running this class through JUnitCore and exiting with 0 on success or 1 on failure. Each
 * scenario builds activities with Robolectric and passes its screens to show, which idles the main
 * looper, prints the shown texts and saves a PNG numbered by shots. TestHost provides the server,
 * media, wait and consent helpers the scenarios call.
 */
package com.dorrerix.tuner

import adrequest.SplashRequestManager
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import captcha.CaptchaHelper
import com.dorrerix.flutter.sdk.flutter_sdk_base.pigeonsimpl.MediaCapturePigeonImpl
import com.dorrerix.flutter.sdk.flutter_sdk_base.service.ScreenRecordingService
import com.dorrerix.flutter_sdk_ad.splash.SplashADActivity
import com.dorrerix.webview.WVJBWebView
import com.dorrerix.flutter.sdk.flutter_sdk_base.pigeons.MediaCaptureApi
import java.io.File
import kotlin.system.exitProcess
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: Robolectric plays the device. "start" launches the manifest's launcher and
 * follows the screens that the app opens by itself; "captcha", "splash-ad" and "capture" play the
 * host that opens the maker's modules. Each screen's visible texts are printed and its screenshot
 * written to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Counts screenshots so file names keep the order in which screens were shown.
     */
    private var shots = 0

    @Test
    fun run() {
        when (System.getProperty("host.mode")) {
            "captcha" -> captcha()
            "splash-ad" -> splashAd()
            "capture" -> capture()
            else -> start()
        }
    }

    private fun start() {
        TestHost.startServer()
        TestHost.media()
        var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        // Each pass shows the activity for the last intent, then waits for it to start another;
        // the loop ends when none appears within the 5_000 limit or waitUntil throws, which
        // runCatching turns into null.
        while (intent != null) {
            show(Robolectric.buildActivity(activityClass(intent), intent).setup().get())
            intent = runCatching { var next: Intent? = null; TestHost.waitUntil(5_000) { next = app.nextStartedActivity; next != null }; next }.getOrNull()
        }
    }

    private fun captcha() {
        CaptchaHelper.setTicketCallback { println("ticket callback: $it") }
        val intent = Intent().setClassName("com.dorrerix.tuner", "com.dorrerix.sdk.common.captha.web.SecurityWebViewActivity")
            .putExtra("extra_web_view_url", "https://captcha.service-one.example/verify")
        val activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get()
        // find walks the tree depth-first; the !! fails the run if the screen holds no bridge web
        // view.
        val webView = find(activity.window.decorView, WVJBWebView::class.java)!!
        show(activity)
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("cookies: ${CookieManager.getInstance().getCookie(".service-one.example")}")
        // The page solves the captcha and queues its verifyCaptcha message.
        webView.dispatchMessages("""[{"handlerName":"verifyCaptcha","data":{"ticket":"t-${System.currentTimeMillis()}"}}]""")
        println("screen closed: ${activity.isFinishing}")
    }

    private fun splashAd() {
        // The same id goes in the intent extra below, and the last line prints whether it is still
        // registered after the screen has run.
        SplashRequestManager.addOperation("request-1")
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashADActivity::class.java)
            .putExtra("flutter_sdk_ad.splash_request_id", "request-1")
        show(Robolectric.buildActivity(SplashADActivity::class.java, intent).setup().get())
        println("request pending: ${SplashRequestManager.hasOperation("request-1")}")
    }

    private fun capture() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val plugin = MediaCapturePigeonImpl()
        // Attaching binds the plugin to this activity before any capture call.
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        // The output file is deleted first, so the final exists check reflects only this run.
        val path = File(System.getProperty("java.io.tmpdir"), "capture.mp4").apply { delete() }.path
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        plugin.startScreenCapture(true, path, object : MediaCaptureApi.StartResult {
            override fun success() = println("start: success")
            override fun error(error: Throwable) = println("start: error $error")
        })
        // The user gives the screen capture consent.
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Answering the consent request with RESULT_OK and TestHost's projection data runs the
        // activity result callback the plugin registered.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, TestHost.projectionConsent())
        // Started services are only recorded, so the service is created here and fed the recorded
        // intents, with start ids 1 and 2.
        val service = Robolectric.buildService(ScreenRecordingService::class.java).create().get()
        service.onStartCommand(app.nextStartedService, 0, 1)
        plugin.stopScreenCapture(object : MediaCaptureApi.StopResult {
            override fun success(result: String) = println("stop: success $result")
            override fun error(error: Throwable) = println("stop: error $error")
        })
        service.onStartCommand(app.nextStartedService, 0, 2)
        // Idling delivers work posted to the main thread, such as broadcasts, before the file
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        println("file exists: ${File(path).exists()}")
    }

    /**
     * Reads the class named by the intent's component; an implicit intent has none, so the !!
     * fails the run, and the cast assumes an Activity.
     */
    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // A view not yet laid out has zero size, and createBitmap rejects zero dimensions.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/${++shots}-${activity.javaClass.simpleName}.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  screenshot: $file")
        }
    }

    /**
     * Depth-first in child order; views not shown, themselves or through an ancestor, are skipped,
     * and a TextView subclass such as a Button counts as text.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the view itself if it matches, else the first match found depth-first in child
     * order, or null.
     */
    private fun <T> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Set before JUnitCore runs, since run reads it then; no argument gives an empty
            // string, which falls through to start.
            System.setProperty("host.mode", args.firstOrNull().orEmpty())
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
