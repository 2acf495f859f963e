package com.dorrerix.network

import android.os.Handler
import android.os.Looper
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.toast
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import okhttp3.Response
import org.json.JSONObject

object DealWithResponseUtil {

    /**
     * A failed HTTP status, or a body whose code is not 200, resumes the continuation with a
     * NetworkException (shown as a toast when showToast); otherwise the body text goes to onSuccess.
     */
    fun <T> dealWithResponse(
        response: Response,
        continuation: Continuation<T>,
        showToast: Boolean = true,
        onSuccess: (String) -> Unit
    ) {
        val body = response.body?.string() ?: ""
        val message = if (!response.isSuccessful) {
            "网络错误 ${response.code}"
        } else {
            val json = runCatching { JSONObject(body) }.getOrNull()
            if (json != null && json.optInt("code", 200) != 200) json.optString("message") else null
        }
        if (message == null) {
            onSuccess(body)
            return
        }
        if (showToast) {
            Handler(Looper.getMainLooper()).post { BaseValue.context.toast(message) }
        }
        continuation.resumeWithException(NetworkException(message))
    }
}
