/*
 * Forwards each call to Timber with its format arguments, so nothing is logged unless a Timber
 * tree is planted.
 */
package com.dorrerix.flutter.sdk.flutter_sdk_base.util

import timber.log.Timber

object Logger {
    fun d(message: String, vararg args: Any?) = Timber.d(message, *args)

    fun i(message: String, vararg args: Any?) = Timber.i(message, *args)

    fun w(message: String, vararg args: Any?) = Timber.w(message, *args)

    fun e(throwable: Throwable, message: String, vararg args: Any?) = Timber.e(throwable, message, *args)
}
