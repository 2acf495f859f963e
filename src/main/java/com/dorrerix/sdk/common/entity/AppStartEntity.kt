/*
 * Holds one session id, defaulting to an empty string when absent.
 */
package com.dorrerix.sdk.common.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AppStartEntity(
    val sessionId: String = "",
)
