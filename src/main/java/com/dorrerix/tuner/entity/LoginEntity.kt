/*
 * Moshi-parsed login result pairing a user with a token, empty when absent.
 */
package com.dorrerix.tuner.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginEntity(
    val user: User,
    val token: String = "",
)
