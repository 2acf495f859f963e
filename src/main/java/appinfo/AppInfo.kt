package appinfo

import com.dorrerix.base.BaseValue
import com.dorrerix.tuner.BuildConfig
import java.util.UUID

/**
 * The app's identity as the captcha pages read it from their cookies.
 */
object AppInfo {
    private const val KEY_CLIENT_ID = "client_id"

    fun token(): String = BaseValue.getToken()

    fun versionName(): String = BuildConfig.VERSION_NAME

    fun buildId(): String = BuildConfig.VERSION_CODE.toString()

    fun packageName(): String = BuildConfig.APPLICATION_ID

    // 首次读取时生成并保存
    fun clientId(): String = BaseValue.get(KEY_CLIENT_ID, "").ifEmpty {
        UUID.randomUUID().toString().also { BaseValue.save(KEY_CLIENT_ID, it) }
    }
}
