/*
 * Exception that carries only a message; @Keep stops shrinking tools from removing or renaming it.
 */
package com.dorrerix.flutter.sdk.flutter_sdk_base.util

import androidx.annotation.Keep

@Keep
class FlutterError(message: String) : Exception(message)
