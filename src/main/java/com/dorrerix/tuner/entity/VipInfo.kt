package com.dorrerix.tuner.entity

import com.squareup.moshi.JsonClass

/**
 * VIP 信息模组
 * @property expireTime 过期时间
 * @property trialVip 是否为试用VIP
 * @property validVip 是否是VIP用户
 * @property vipType VIP类型
 * @property vipCount VIP计数
 * @constructor 创建VipInfo实例
 */
@JsonClass(generateAdapter = true)
data class VipInfo(
    val expireTime: Long = 0L,
    val trialVip: Boolean = false,
    val validVip: Boolean = false,
    val vipType: Int = 0,
    val vipCount: Int = 0
)
