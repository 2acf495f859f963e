/*
 * Shows a web page whose URL comes from the EXTRA_WEB_URL intent extra, by way of a WebViewManager
 * subclass. The manager is created lazily, on its first use in onCreate after super.onCreate. The
 * subclass leaves each profile, logout, share, pay and handler hook empty, and limits photo
 * picking to the album.
 */
package com.dorrerix.tuner

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorrerix.tuner.base.BaseActivity
import com.dorrerix.webview.WVJBWebView
import com.dorrerix.webview.WebViewManager

class WebViewActivity : BaseActivity() {

    private val manager by lazy {
        MyWebViewManager(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, the manager gets an empty string.
        manager.onCreate(EXTRA_WEB_URL, intent.getStringExtra(EXTRA_WEB_URL) ?: "")
    }

    class MyWebViewManager(activity: AppCompatActivity) : WebViewManager(activity) {

        override fun updateProfile() {

        }

        /**
         * Returning true keeps photo picking to the album only.
         */
        override fun choosePhotoOnlyAlbum(): Boolean {
            return true
        }

        override fun loginOut() {

        }

        override fun doShare(shareType: Int, type: Int, url: String, title: String, content: String, bitmap: String, activity: Activity) {

        }

        override fun doPay(payChannel: String, orderNo: String) {

        }

        override fun registerHandler(webView: WVJBWebView) {

        }

    }

    companion object {
        /**
         * The intent extra key, which is also passed to manager.onCreate as the first argument.
         */
        const val EXTRA_WEB_URL = "extra_web_url"
    }
}
