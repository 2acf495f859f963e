/*
 * Runs the launch screen: it refreshes the VIP state when a token and user are stored, otherwise
 * logs in as a tourist, then opens the instrument picker or the home screen. getUserData picks the
 * branch, and each branch records startTime, suspends on request, saves the result through
 * BaseValue or UserUtil and then calls goMain. goMain uses startTime to keep this screen up for at
 * least 500 ms. request turns an OkHttp callback into a suspending call and parses the JSON reply
 * with Moshi.
 */
package com.dorrerix.tuner

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.squareup.moshi.Moshi
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.network.DealWithResponseUtil
import com.dorrerix.network.NetworkException
import com.dorrerix.network.ParseDataException
import com.dorrerix.network.call.GetNetworkCall
import com.dorrerix.network.call.NetworkCall
import com.dorrerix.network.call.PostNetworkCall
import com.dorrerix.tuner.base.BaseActivity
import com.dorrerix.tuner.entity.LoginEntity
import com.dorrerix.tuner.entity.VipInfo
import com.dorrerix.tuner.utils.UserUtil
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

class SplashActivity : BaseActivity(R.layout.activity_splash) {

    /**
     * Set just before each network request; goMain measures the elapsed time from it.
     */
    private var startTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getUserData()
    }

    private fun getUserData() {
        lifecycleScope.launchSafe {
            // Both the token and a saved user are required, so a token with no saved user still
            // leads to a tourist login.
            if (BaseValue.getToken().isNotEmpty() && UserUtil.getUser() != null) {//已登录
                getVipState()
            } else {//未登录
                login()
            }
        }
    }

    //游客登录
    private fun login() {
        lifecycleScope.launchSafe {
            startTime = System.currentTimeMillis()
            val loginEntity: LoginEntity = request(PostNetworkCall("/login/tourist", emptyMap()))
            BaseValue.saveToken(loginEntity.token)
            UserUtil.saveUser(loginEntity.user)
            goMain()
        }
    }

    //获取服务计划状态
    private fun getVipState() {
        // A failed VIP request does not block startup, because onError still moves on to goMain.
        lifecycleScope.launchSafe(onError = {
            goMain()
        }) {
            startTime = System.currentTimeMillis()
            val vipInfo: VipInfo = request(GetNetworkCall("/vip/state", emptyMap()))
            UserUtil.saveVipInfo(vipInfo)
            goMain()
        }
    }

    private fun goMain() {
        lifecycleScope.launchSafe {
            val consumingTime = System.currentTimeMillis() - startTime
            // Pads the request time up to 500 ms: a 180 ms request waits 320 ms more, and a 700 ms
            // request gives a negative value, which is coerced to 0, so there is no wait.
            delay((500 - consumingTime).coerceAtLeast(0L))
            val instrument = BaseValue.get(DataStoreKey.INSTRUMENT, -1)
            // The default of -1 from BaseValue.get makes any negative value open the picker, which
            // is flagged as reached from the guide.
            if (instrument < 0) {
                val intent = Intent(this@SplashActivity, InstrumentActivity::class.java)
                intent.putExtra(InstrumentActivity.IS_FROM_GUIDE, true)
                startActivity(intent)
            } else {
                startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
            }
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish()
        }
    }

    // Enqueues the call and parses the response's "data" field (or the whole body) into T
    private suspend inline fun <reified T> request(networkCall: NetworkCall, showToast: Boolean = true): T =
        suspendCancellableCoroutine { continuation ->
            val call = networkCall.createCall()
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // An I/O failure resumes the caller with a NetworkException; a null message
                    // becomes an empty string.
                    continuation.resumeWithException(NetworkException(e.message ?: ""))
                }

                override fun onResponse(call: Call, response: Response) {
                    DealWithResponseUtil.dealWithResponse(response, continuation, showToast = showToast) { json ->
                        try {
                            // Reified T lets the class be read at runtime; a new Moshi instance is
                            // built for each response.
                            val adapter = Moshi.Builder().build().adapter(T::class.java)
                            val jsonObject = JSONObject(json)
                            // For {"data":{...}} only the inner value's text is parsed; if "data"
                            // is missing or null, the whole body is parsed instead.
                            val data = if (!jsonObject.isNull("data")) jsonObject.optString("data") else json
                            // String targets skip Moshi and receive the selected text as it is.
                            if (T::class.java == String::class.java) {
                                continuation.resume(data as T)
                            } else {
                                Timber.d("parseData,json:$data")
                                val result = adapter.fromJson(data)
                                Timber.d("parseData,t:$result")
                                // A JSON null makes fromJson return null; the exception thrown
                                // here is caught below and wrapped again as a ParseDataException.
                                if (result == null) {
                                    throw ParseDataException("\u89e3\u6790\u7f51\u7edc\u6570\u636e\u9519\u8bef parseData1 content: $json")
                                }
                                continuation.resume(result)
                            }
                        } catch (e: Exception) {
                            Timber.d("parseData,error")
                            val message = e.message ?: ""
                            continuation.resumeWithException(
                                ParseDataException("\u89e3\u6790\u7f51\u7edc\u6570\u636e\u9519\u8bef parseData2: $message content: $json")
                            )
                        }
                    }
                }
            })
            // Cancelling the coroutine, for example when lifecycleScope is cancelled, also cancels
            // the OkHttp call unless it has already been cancelled.
            continuation.invokeOnCancellation {
                if (!call.isCanceled()) {
                    call.cancel()
                }
            }
        }

}
