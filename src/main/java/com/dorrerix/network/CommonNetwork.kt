/*
 * Turns OkHttp's callback API into a suspend call: the GET is enqueued, DealWithResponseUtil
 * checks the response, and the body's data object fills a confirm dialog.
 */
package com.dorrerix.network

import android.app.Activity
import com.dorrerix.base.ui.CommonConfirmDialog
import com.dorrerix.network.call.GetNetworkCall
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

object CommonNetwork {

    /**
     * Asks the server for this app's popup and shows its title and content; no popup shows nothing.
     */
    suspend fun showPopupDialog(activity: Activity) {
        val json: String = suspendCancellableCoroutine { continuation ->
            val call = GetNetworkCall("/popup", mapOf("packageName" to activity.packageName)).createCall()
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(NetworkException(e.message ?: ""))
                }

                override fun onResponse(call: Call, response: Response) {
                    // With showToast false, errors reach the caller only as a NetworkException.
                    DealWithResponseUtil.dealWithResponse(response, continuation, showToast = false) {
                        continuation.resume(it)
                    }
                }
            })
            // Cancelling the waiting coroutine cancels the HTTP call too.
            continuation.invokeOnCancellation { call.cancel() }
        }
        // A body that is not JSON throws JSONException here; missing or non-object data just
        // returns.
        val popup = JSONObject(json).optJSONObject("data") ?: return
        // The reply comes later, so the activity may have started finishing in the meantime.
        if (activity.isFinishing) return
        CommonConfirmDialog(activity, title = popup.optString("title"), content = popup.optString("content")).show()
    }
}
