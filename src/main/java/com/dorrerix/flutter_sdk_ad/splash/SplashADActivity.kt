/*
 * Shows a full-screen splash ad for a request id passed in the intent, and closes at once if
 * SplashRequestManager has no operation for that id. onCreate picks a layout, gives its ad
 * container to an inner AdController subclass, styles the screen, then starts the controller and
 * lets it follow the activity lifecycle. Link clicks open a browser and finish the screen. Success
 * and finish both cancel the pending operation, and a real destroy cancels its notification.
 */
package com.dorrerix.flutter_sdk_ad.splash

import adcore.AdController
import admodel.adVOParcel
import adrequest.SplashRequestManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import browser.BrowserLauncher
import com.dorrerix.flutter_sdk_ad.R
import com.dorrerix.flutter_sdk_ad.databinding.ActivityDefaultAdSplashBinding
import screen.applyScreenStyle
import screen.themeOf
import viewext.fadeIn

/**
 * 开屏广告展示的页面。
 */
open class SplashADActivity : AppCompatActivity() {

    companion object {

        /**
         * App-wide layout resource used instead of the default one; it must contain R.id.adLayout,
         * may contain R.id.bottom, and is ignored on a hot start.
         */
        var layoutOverride: Int? = null
    }

    var hotStart: Boolean = false

    private val requestId: String? get() = intent.getStringExtra("flutter_sdk_ad.splash_request_id")

    /**
     * Read only in onCreate to choose the layout; subclasses may fix it, while the base returns
     * the mutable hotStart flag.
     */
    open val isHotStart: Boolean get() = hotStart

    /**
     * Only the default-layout branch initialises this, so it stays unset when layoutOverride is
     * used.
     */
    lateinit var binding: ActivityDefaultAdSplashBinding

    /**
     * Found only in a custom layout; it fades in once the ad succeeds.
     */
    private var bottomView: View? = null

    /**
     * Built on first use in onCreate; the controller is always dismissible and themed from this
     * activity.
     */
    private val controller: SplashAdCallback by lazy {
        SplashAdCallback(this, true, themeOf(this))
    }

    override fun finish() {
        super.finish()
        // Removes the exit animation, then releases the splash operation even if the ad never
        // succeeded.
        overridePendingTransition(0, 0)
        SplashRequestManager.cancelOperation(requestId)
    }

    /**
     * Left empty so the back key cannot close the splash.
     */
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stale or missing request leaves nothing to show, so the screen closes before any
        // layout is set.
        if (!SplashRequestManager.hasOperation(requestId)) {
            finish()
            return
        }
        // A hot start always uses the default layout
        layoutOverride.takeIf { !isHotStart }?.let {
            setContentView(it)
            controller.setAdContainer(findViewById(R.id.adLayout))
            bottomView = findViewById(R.id.bottom)
        } ?: let {
            binding = ActivityDefaultAdSplashBinding.inflate(layoutInflater)
            setContentView(binding.root)
            controller.setAdContainer(binding.adLayout)
        }
        // In both branches the ad container reaches the controller before start() runs.
        applyScreenStyle(this)
        controller.start()
        // Registered after start(), so the controller receives this activity's later lifecycle
        // events.
        lifecycle.addObserver(controller)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration change such as rotation recreates the activity, so the notification is
        // cancelled only on a real teardown.
        if (!isChangingConfigurations) {
            SplashRequestManager.cancelNotification(requestId)
        }
    }

    /**
     * Controller bound to this activity; it reads the outer requestId and bottomView and finishes
     * the outer activity on clicks.
     */
    inner class SplashAdCallback(
        private val hostActivity: AppCompatActivity,
        private val dismissible: Boolean,
        private val theme: Int
    ) : AdController(hostActivity, true) {

        override fun adParcel(): adVOParcel? {
            return null
        }

        override fun onUrlClicked(url: String) {
            BrowserLauncher.jumpBrowser(url)
            // Leaves the splash once the browser opens; finish also cancels the operation.
            this@SplashADActivity.finish()
        }

        override fun onLinkOpened(url: String) {
            BrowserLauncher.jumpBrowser(url)
            this@SplashADActivity.finish()
        }

        override fun onAdDismissed() {
        }

        override fun isInterstitial(): Boolean {
            return false
        }

        override fun isDismissible(): Boolean {
            return dismissible
        }

        override fun themeValue(): Int {
            return theme
        }

        override fun isSplash(): Boolean {
            return true
        }

        override fun success() {
            // The base handling runs first, then the optional bottom view appears and the
            // operation is cancelled, so a later finish cancels it a second time.
            super.success()
            bottomView?.fadeIn()
            SplashRequestManager.cancelOperation(requestId)
        }
    }
}
