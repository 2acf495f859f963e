/*
 * Captcha setup payload; every field has a default, so JSON keys may be missing.
 */
package com.dorrerix.sdk.common.captha.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CaptchaInitEntity(
        val ticket: String = "",
        val type: Int = 0,
        val captchaId: String = "",
        val rawContent: String = "",
)
