/*
 * Wraps Settings.Secure.getString so that debug builds catch reads of ANDROID_ID. Before the
 * privacy policy is agreed, such a read throws; after agreement, the caller's stack trace is
 * logged. Other names, and every read in non-debug builds, pass straight through.
 */
package com.dorrerix.base.hook

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.provider.Settings
import android.util.Log

import androidx.annotation.Keep

import config.AppConfig

import privacy.PrivacyPolicyAgreement

@Keep
object PrivacyHookApi {
    @JvmStatic
    @SuppressLint("LogNotTimber")
    fun getString(resolver: ContentResolver, name: String): String? {
        if (name == Settings.Secure.ANDROID_ID && AppConfig.isDebug()) {
            if (!PrivacyPolicyAgreement.isAgreed()) {
                throw RuntimeException("get Settings.Secure.ANDROID_ID before agree privacy") //开发环境在用户同意隐私协议之前如果获取了 android id 则抛个异常
            }
            // The Exception is never thrown; it only supplies a stack trace that shows which code
            // read the ID.
            Log.d(
                "PrivacyHookApi",
                Exception("get Settings.Secure.ANDROID_ID after agree privacy").stackTraceToString()
            )
        }
        return Settings.Secure.getString(resolver, name)
    }
}
