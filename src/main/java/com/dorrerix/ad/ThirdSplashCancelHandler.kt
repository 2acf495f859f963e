/*
 * Cancels the pending third-party splash call when its awaiting coroutine is cancelled.
 */
package com.dorrerix.ad

import okhttp3.Call

class ThirdSplashCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (!call.isCanceled()) {
            call.cancel()
        }
    }
}
