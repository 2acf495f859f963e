/*
 * Keeps the application context and one private preferences file, base_value; init must run first,
 * as both lateinit fields throw until set. get and save choose the preference type from the
 * runtime type of the default or the value.
 */
package com.dorrerix.base

import android.content.Context
import android.content.SharedPreferences

/**
 * Values kept in the app's SharedPreferences; the Application class calls init before any screen.
 */
object BaseValue {
    private const val KEY_TOKEN = "token"

    lateinit var context: Context
        private set
    private lateinit var preferences: SharedPreferences

    // 应用版本名
    val version: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun init(context: Context) {
        this.context = context.applicationContext
        preferences = context.getSharedPreferences("base_value", Context.MODE_PRIVATE)
    }

    /**
     * Int and Boolean defaults read those types; any other default is cast to String, so a Long
     * one throws.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T = when (default) {
        is Int -> preferences.getInt(key, default)
        is Boolean -> preferences.getBoolean(key, default)
        else -> preferences.getString(key, default as String)
    } as T

    /**
     * Types other than Int and Boolean are stored as their toString text.
     */
    fun save(key: String, value: Any) {
        preferences.edit().apply {
            when (value) {
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    fun getToken(): String = get(KEY_TOKEN, "")

    fun saveToken(token: String) = save(KEY_TOKEN, token)
}
