/*
 * Shows the web page named by the intent's "extra_web_view_url" extra and closes once the page
 * reports a captcha result. onCreate sets up the WebView, adds app cookies when the URL's host
 * matches one of two allowed hosts, loads the page and registers the "verifyCaptcha" bridge
 * handler. Bridge traffic arrives as wvjbscheme URLs, which the WebViewClient intercepts to inject
 * the bridge script or flush queued messages. onVerifyCaptcha passes any ticket to
 * CaptchaHelper.ticketCallback() and then finishes the activity.
 */
package com.dorrerix.sdk.common.captha.web

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import appinfo.AppInfo
import captcha.CaptchaHelper
import com.dorrerix.sdk.common.databinding.ActivitySecurityWebviewBinding
import com.dorrerix.webview.WVJBWebView
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

internal class SecurityWebViewActivity : Activity() {

    private lateinit var binding: ActivitySecurityWebviewBinding

    /**
     * Read lazily, so the intent is read on first use; a missing extra becomes an empty string,
     * which isTrustedUrl rejects because URL("") throws MalformedURLException.
     */
    private val url: String by lazy {
        intent.getStringExtra("extra_web_view_url") ?: ""
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Expects the bridge payload as a JSONObject; isNull is true for an absent or JSON-null
     * "ticket", so no callback fires, but the activity still closes in every case.
     */
    private fun onVerifyCaptcha(data: Any?, callback: WVJBWebView.ResponseCallback<*>?) {
        Log.d("verifyCaptcha", "data :$data")
        data as JSONObject
        if (!data.isNull("ticket")) {
            CaptchaHelper.ticketCallback().invoke(data.getString("ticket"))
        }
        this.finish()
    }

    /**
     * Matches the host or any subdomain of it: with myHost "a.com", "a.com" and "x.a.com" match
     * but "xa.com" does not.
     */
    private fun isHostMatch(host: String, myHost: String): Boolean {
        return host.endsWith(".$myHost") || host == myHost
    }

    /**
     * The leading dot lets the cookies cover subdomains; an unparsable URL or another host yields
     * "", which makes syncCookies set nothing.
     */
    private fun getCookieDomain(urlStr: String): String {
        try {
            val host = URL(urlStr).host
            if (host.contains("service-one.example")) {
                return ".service-one.example"
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * Parse failures count as untrusted.
     */
    private fun isTrustedUrl(urlStr: String): Boolean {
        try {
            val url = URL(urlStr)
            val host = url.host
            return isHostMatch(host, "service-one.example") || isHostMatch(host, "service-two.example")
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Only the token cookie carries a domain attribute; e.g. package "p", version "1.2", build "7"
     * gives "qz-package=p_android:1.2:7". A URL accepted by isTrustedUrl on the second host gets
     * an empty cookie domain, so no cookies are set for it.
     */
    private fun syncCookies(url: String) {
        val token = AppInfo.token()
        val versionName = AppInfo.versionName()
        val buildId = AppInfo.buildId()
        val clientId = AppInfo.clientId()
        val packageName = AppInfo.packageName()
        val cookieDomain = getCookieDomain(url)
        val cookieToken = "qz-token=$token;path=/;domain=$cookieDomain"
        val cookiePackage = "qz-package=${packageName}_android:$versionName:$buildId;path=/"
        val cookieClient = "qz-client=${clientId}_${packageName}_android;path=/"
        if (cookieDomain.isNotEmpty()) {
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setCookie(cookieDomain, cookieToken)
                setCookie(cookieDomain, cookiePackage)
                setCookie(cookieDomain, cookieClient)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySecurityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        binding.webView.settings.apply {
            // A fixed 100 keeps page text at its own size regardless of the system font scale.
            textZoom = 100
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            setBuiltInZoomControls(true)
        }

        binding.webView.setWebViewClient(object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Bridge messages arrive as wvjbscheme URLs and are consumed here instead of being loaded
                if (url.startsWith("wvjbscheme")) {
                    // The marker always follows the scheme prefix, so a found marker has a
                    // positive index.
                    if (url.indexOf("__BRIDGE_LOADED__") > 0) {
                        binding.webView.injectJavascriptFile()
                    } else if (url.indexOf("__WVJB_QUEUE_MESSAGE__") > 0) {
                        binding.webView.flushMessageQueue()
                    }
                    return true
                }
                // Returning false lets the WebView load every non-bridge URL itself.
                return false
            }

        })

        binding.webView.setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Keeps URL-like titles out of the header text.
                if (!title.startsWith("http")) {
                    binding.titleText.text = title
                }
            }
        })

        // Cookies are set before loadUrl so the first request already sends them.
        if (this.isTrustedUrl(url)) {
            this.syncCookies(url)
        }

        // finish() only schedules closing; the lines below still run.
        if (url.isEmpty()) this.finish()

        binding.webView.loadUrl(url)

        binding.backButton.setOnClickListener(this::onBackClick)

        // The page's "verifyCaptcha" bridge calls arrive in onVerifyCaptcha.
        binding.webView.registerHandler("verifyCaptcha", this::onVerifyCaptcha)

    }

}
