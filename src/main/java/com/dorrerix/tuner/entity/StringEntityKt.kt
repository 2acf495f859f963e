@file:JvmName("StringEntityKt")

package com.dorrerix.tuner.entity

import kotlin.math.pow

// 换算比例
val pitchAverage = 2.0.pow(1.0/12)
// 基准频率
val pitchBase = 440.0
// 并非每个八度的音名相同, 因此需要一个基准频率列表
val pitchBaseList = listOf(
    pitchBase / 16, pitchBase / 8, pitchBase / 4,
    pitchBase / 2, pitchBase, pitchBase * 2, pitchBase * 4,
    pitchBase * 8, pitchBase * 16, pitchBase * 32
)
