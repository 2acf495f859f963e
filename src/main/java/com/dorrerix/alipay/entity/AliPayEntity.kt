/*
 * Carries a credential and a code URL string, both empty by default, for Moshi.
 */
package com.dorrerix.alipay.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AliPayEntity(
    val credential: String = "",
    val codeUrl: String = ""
)
