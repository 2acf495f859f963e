/*
 * Handlers register by name, a later one replacing an earlier; dispatchMessages runs each queued
 * page message's handler on the calling thread and gives it a reply callback only when the message
 * has a callbackId. A reply posts JavaScript to the UI thread carrying responseId and responseData
 * back to the page. flushMessageQueue and replies call WebViewJavascriptBridge functions in the
 * page, so the bridge script must be loaded there first.
 */
package com.dorrerix.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * A WebView with a JavaScript bridge: the page queues messages {handlerName, data, callbackId}
 * and signals wvjbscheme://__WVJB_QUEUE_MESSAGE__; flushMessageQueue fetches and dispatches them.
 */
@SuppressLint("SetJavaScriptEnabled")
open class WVJBWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    fun interface ResponseCallback<T> {
        fun onResult(result: T)
    }

    private val handlers = mutableMapOf<String, (Any?, ResponseCallback<*>?) -> Unit>()

    fun registerHandler(name: String, handler: (Any?, ResponseCallback<*>?) -> Unit) {
        handlers[name] = handler
    }

    // 注入桥接脚本
    fun injectJavascriptFile() {
        val script = context.assets.open("WebViewJavascriptBridge.js").bufferedReader().use { it.readText() }
        evaluateJavascript(script, null)
    }

    fun flushMessageQueue() {
        evaluateJavascript("WebViewJavascriptBridge._fetchQueue()") { queue -> dispatchMessages(queue) }
    }

    /**
     * queue is the JSON text of the message array, itself JSON-quoted as evaluateJavascript gives it.
     */
    fun dispatchMessages(queue: String?) {
        if (queue.isNullOrEmpty() || queue == "null") return
        // evaluateJavascript hands back the array as a JSON string literal; wrapping it in
        // brackets lets JSONArray unescape it, and getString(0) gives the raw array text.
        val text = if (queue.startsWith("\"")) JSONArray("[$queue]").getString(0) else queue
        val messages = JSONArray(text)
        for (i in 0 until messages.length()) {
            val message = messages.getJSONObject(i)
            // Unregistered names are skipped without any reply.
            val handler = handlers[message.optString("handlerName")] ?: continue
            val callbackId = message.optString("callbackId")
            val callback = if (callbackId.isEmpty()) null else ResponseCallback<Any?> { result ->
                val response = JSONObject().put("responseId", callbackId).put("responseData", result)
                post { evaluateJavascript("WebViewJavascriptBridge._handleMessageFromJava($response)", null) }
            }
            handler(message.opt("data"), callback)
        }
    }
}
