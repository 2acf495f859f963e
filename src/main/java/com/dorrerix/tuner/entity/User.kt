/*
 * Moshi-serialized user holding membership info and a user id that defaults to empty.
 */
package com.dorrerix.tuner.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class User(
    var vipInfo: VipInfo,         // 会员信息
    val userId: String = ""       // 用户Id
)
