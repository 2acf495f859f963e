/*
 * Builds OkHttp calls on the base URL from the server_url meta-data; GetNetworkCall sends params
 * as query parameters and PostNetworkCall as a form body. Each request reads the stored token when
 * its call is created, and the base URL is read once on first use, after BaseValue.init.
 */
package com.dorrerix.network.call

import android.content.pm.PackageManager
import com.dorrerix.base.BaseValue
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One request to the backend, whose base URL is the manifest's "server_url" setting. Each request
 * carries the token that BaseValue.saveToken stored.
 */
abstract class NetworkCall(val path: String, val params: Map<String, Any>) {

    abstract fun createCall(): Call

    /**
     * The path is appended as plain text, so it needs its own leading slash; toHttpUrl throws
     * IllegalArgumentException when the joined text is not a valid http or https URL.
     */
    protected fun url() = (serverUrl + path).toHttpUrl().newBuilder()

    protected fun request() = Request.Builder().header("token", BaseValue.getToken())

    companion object {
        val client = OkHttpClient()

        private val serverUrl: String by lazy {
            val context = BaseValue.context
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData.getString("server_url", "")
        }
    }
}

// params 作为查询参数
class GetNetworkCall(path: String, params: Map<String, Any>) : NetworkCall(path, params) {
    override fun createCall(): Call {
        val url = url().apply { params.forEach { (key, value) -> addQueryParameter(key, value.toString()) } }
        return client.newCall(request().url(url.build()).build())
    }
}

// params 作为表单请求体
class PostNetworkCall(path: String, params: Map<String, Any>) : NetworkCall(path, params) {
    override fun createCall(): Call {
        val body = FormBody.Builder().apply { params.forEach { (key, value) -> add(key, value.toString()) } }
        return client.newCall(request().url(url().build()).post(body.build()).build())
    }
}
