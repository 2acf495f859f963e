/*
 * Resumes a coroutine that waits for a List<SplashAdItemEntity> from an OkHttp callback. Transport
 * errors, and statuses other than 2xx or 500, fail it with a RequestException; other responses are
 * parsed by handleResponse. Because T is a List here, parsing always goes through the list
 * branches. The element class is rebuilt from typeOf<T>(), and a Moshi list adapter reads either
 * the decrypted payload's "data" text or, for plain bodies, the "data" field or the whole body.
 * Any exception while parsing is posted to NetworkErrorNotifier and then delivered to the
 * coroutine as a failure.
 */
package com.dorrerix.ad

import com.squareup.moshi.Types
import com.dorrerix.ad.entity.SplashAdItemEntity
import com.dorrerix.security.SecurityUtil
import http.HttpRequest
import http.RequestOptions
import kotlinx.coroutines.CancellableContinuation
import logger.logD
import network.HandleResponseUtil
import network.JsonParseException
import network.NetworkErrorNotifier
import network.RequestException
import network.ServerException
import network.isJsonString
import network.toNetworkError
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import util.MoshiHolder
import java.io.IOException
import kotlin.reflect.typeOf

/**
 * The continuation is resumed from OkHttp's callback thread, and requestHolder only supplies its
 * options.
 */
class ThirdSplashCallback(private val continuation: kotlinx.coroutines.CancellableContinuation<List<com.dorrerix.ad.entity.SplashAdItemEntity>>, private val requestHolder: HttpRequest) :
    Callback {
    /**
     * An IOException without a message is passed on with an empty RequestException message.
     */
    override fun onFailure(call: Call, e: IOException) {
        logD("networklog onFailure")
        continuation.resumeWith(Result.failure(RequestException(e.message ?: "")))
    }

    override fun onResponse(call: Call, response: Response) {
        logD("networklog onResponse code: ${response.code}")
        val handleUtil = HandleResponseUtil
        val request = requestHolder.options
        logD("networklog HandleResponseUtil handle code: ${response.code}")
        // Status 500 passes so that its JSON error body can reach HandleResponseUtil; any other
        // unsuccessful response is closed unread and fails with the status message.
        if (response.isSuccessful || response.code == 500) {
            handleResponse<List<com.dorrerix.ad.entity.SplashAdItemEntity>>(response, handleUtil, request, continuation)
        } else {
            response.close()
            continuation.resumeWith(Result.failure(RequestException(response.message)))
        }
    }

    /**
     * For List<SplashAdItemEntity>, T::class equals List::class, so the Any shortcut and the final
     * else branch are never taken here.
     */
    private inline fun <reified T : Any> handleResponse(
        response: Response,
        handleUtil: HandleResponseUtil,
        request: RequestOptions,
        continuation: CancellableContinuation<T>
    ) {
        try {
            logD("networklog handleResponse response code: ${response.code} body: ${response.body}")
            val url = response.request.url
            // Reading the body consumes it; a missing body becomes an empty string, which the list
            // target rejects with a RequestException.
            val content = response.body?.string() ?: ""
            val result: T = if (content.isEmpty() && T::class == Any::class) {
                Any() as T //此类型可以无响应报文返回空
            } else {
                // Validate response body
                if (content.isEmpty()) {
                    throw RequestException("response 数据为空")
                } else {
                    // A 500 without JSON error info becomes a ServerException; with it,
                    // HandleResponseUtil.handle runs and, if it returns, parsing goes on as for a
                    // success.
                    if (response.code == 500) {
                        if (!isJsonString(content) || !handleUtil.hasErrorInfo(JSONObject(content))) {
                            throw ServerException("服务器错误", 500)
                        }
                        handleUtil.handle(content, request.showError, url)
                    } else if (isJsonString(content)) {
                        handleUtil.handle(content, request.showError, url)
                    }

                    // Decrypt payload when required
                    val parsed: T = if (request.encrypted) {
                        val jsonObject = JSONObject(content)
                        val sign = jsonObject.optString("sign")
                        val data = jsonObject.optString("data")
                        val dataDecode = if (SecurityUtil.verify(data, sign)) SecurityUtil.decrypt(data) else throw ServerException("服务器错误", 500)
                        val objectJson = JSONObject(dataDecode)
                        if (objectJson.optString("qzRequestId") == request.requestId) {
                            val json = objectJson.optString("data")
                            val value: T? = if (T::class == List::class) {
                                // The first type argument of List<SplashAdItemEntity> is
                                // SplashAdItemEntity; it would be null only for a star projection,
                                // which then ends as a JsonParseException below.
                                val elementType = typeOf<T>().arguments.first().type
                                if (elementType == null) {
                                    null
                                } else {
                                    // For this class the element name is
                                    // com.dorrerix.ad.entity.SplashAdItemEntity, which Class.forName
                                    // loads. kotlin.String is special-cased because no Java class
                                    // has that name.
                                    val elementClass = if (elementType.toString() != String::class.qualifiedName) Class.forName(elementType.toString()) else String::class.java
                                    val type = Types.newParameterizedType(List::class.java, elementClass)
                                    MoshiHolder.moshi.adapter<T>(type).fromJson(json)
                                }
                            } else {
                                MoshiHolder.moshi.adapter(T::class.java).fromJson(json)
                            }
                            // A JSON null payload also ends as a JsonParseException rather than a
                            // null list.
                            value ?: throw JsonParseException("moshi fromJson return null json: $json")
                        } else {
                            throw ServerException("服务器错误", 500)
                        }
                    } else {
                        when (T::class) {
                            Any::class -> Any() as T
                            List::class -> {
                                // A plain body of exactly {} is read as [] and yields an empty
                                // list.
                                if (content.isEmpty() || content == "{}") {
                                    val elementType = typeOf<T>().arguments.first().type
                                        ?: throw JsonParseException("typeOf return null")
                                    val elementClass = if (elementType.toString() != String::class.qualifiedName) Class.forName(elementType.toString()) else String::class.java
                                    val type = Types.newParameterizedType(List::class.java, elementClass)
                                    MoshiHolder.moshi.adapter<T>(type).fromJson("[]")
                                        ?: throw JsonParseException("moshi fromJson return null json: []")
                                } else {
                                    // For a body such as {"code":0,"data":[{...}]}, the array text
                                    // of "data" is parsed. A missing "data" gives an empty string,
                                    // which Moshi rejects with an exception that reaches the
                                    // catch. A body that isJsonString rejects is parsed whole as
                                    // the array.
                                    val arrayDataString = if (isJsonString(content)) JSONObject(content).optString("data") else content
                                    val elementType = typeOf<T>().arguments.first().type
                                        ?: throw JsonParseException("typeOf return null")
                                    val elementClass = if (elementType.toString() != String::class.qualifiedName) Class.forName(elementType.toString()) else String::class.java
                                    val type = Types.newParameterizedType(List::class.java, elementClass)
                                    MoshiHolder.moshi.adapter<T>(type).fromJson(arrayDataString)
                                        ?: throw JsonParseException("moshi fromJson return null json: $arrayDataString")
                                }
                            }
                            else -> {
                                // Not encrypted; try to unwrap the inner "data" if present
                                val adapter = MoshiHolder.moshi.adapter(T::class.java)
                                val jsonObject = JSONObject(content)
                                val json = if (!jsonObject.isNull("data")) jsonObject.optString("data") else content
                                if (T::class.java == String::class.java) {
                                    json as T
                                } else {
                                    adapter.fromJson(json) ?: throw JsonParseException("moshi fromJson return null content: $content")
                                }
                            }
                        }
                    }
                    logD("okhttp result :$parsed")
                    parsed
                }
            }
            // Resume outer coroutine on success
            continuation.resumeWith(Result.success(result))
        } catch (e: Exception) {
            // Exceptions from JSONObject, Class.forName, Moshi and the checks above all land here
            // and are reported before the coroutine fails.
            NetworkErrorNotifier.post(toNetworkError(e))
            // Fail outer coroutine
            continuation.resumeWith(Result.failure(e))
        }
    }
}
