/*
 * onCreate makes a bridge web view with JavaScript and DOM storage on, sets it as the whole
 * activity content, lets the subclass register handlers, then loads the URL. Handlers go in before
 * loading so early page messages find them; webView stays unset until onCreate runs.
 */
package com.dorrerix.webview

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

/**
 * Puts a bridge web view on the activity and loads the page; the subclass supplies the app's hooks.
 */
abstract class WebViewManager(val activity: AppCompatActivity) {

    lateinit var webView: WVJBWebView
        private set

    abstract fun updateProfile()

    abstract fun choosePhotoOnlyAlbum(): Boolean

    abstract fun loginOut()

    abstract fun doShare(shareType: Int, type: Int, url: String, title: String, content: String, bitmap: String, activity: Activity)

    abstract fun doPay(payChannel: String, orderNo: String)

    abstract fun registerHandler(webView: WVJBWebView)

    fun onCreate(key: String, url: String) {
        webView = WVJBWebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        activity.setContentView(webView)
        registerHandler(webView)
        webView.loadUrl(url)
    }
}
