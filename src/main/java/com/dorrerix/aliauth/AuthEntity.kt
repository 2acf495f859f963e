/*
 * Holds one string key, empty by default, serialized through Moshi's generated adapter.
 */
package com.dorrerix.aliauth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthEntity(val key: String = "")
