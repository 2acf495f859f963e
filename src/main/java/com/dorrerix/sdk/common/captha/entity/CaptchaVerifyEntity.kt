/*
 * Captcha check result; each field has a default used for an absent JSON key.
 */
package com.dorrerix.sdk.common.captha.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CaptchaVerifyEntity(
    val retry: Boolean = false,
    val success: Boolean = false,
    val ticket: String = ""
)
