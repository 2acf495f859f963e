/*
 * Models one instrument string, deriving its target frequency from the note name scaled by ratio;
 * min and max lie one semitone below and above it.
 */
package com.dorrerix.tuner.entity

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import kotlin.math.pow

data class StringEntity(
    @DrawableRes val res: Int = 0,
    val name: String = "",  // 音名
    @RawRes val soundRes: Int = 0,
    var soundId: Int = 0,
    val ratio: Double = 1.0,
) {
    // 该弦线对应的标准频率
    // 音分计算公式: cent = 1200log2(f1/f2)
    // 半音频率: f1 = 2的(1/12)次方×f2
    // 设A4基准音为440HZ, 则除A和B以外的音与基准音相差比例为 2的(1/12)次方的倒数×n次
    // 设A和B相差比例为 2的(1/12)次方×n次
    val pitch: Double
        get() {
            val firstChar = name.first()
            // The last character must be a digit indexing pitchBaseList, so "E2" starts from 110
            // Hz.
            val number = name.last().toString().toInt()
            var pitchBase = pitchBaseList[number]
            val n: Int
            if (firstChar == 'A' || firstChar == 'B') {
                // A is 0 and B is 2 semitones up, so B3 = 220 × 2^(2/12) ≈ 246.9 Hz.
                n = 2 * (firstChar - 'A')
                pitchBase *= pitchAverage.pow(n)
            } else {
                // Counts semitones down to A, minus one below F, so E gives 6 − 1 = 5 and E2 = 110
                // / 2^(5/12) ≈ 82.4 Hz.
                n = 2 * (72 - firstChar.code)
                val semitones = if (firstChar.code < 70) n - 1 else n
                pitchBase *= (1/ pitchAverage).pow(semitones)
            }
            return pitchBase * ratio  // 加上比例
        }

    val min: Double
        get() = pitch * (1/ pitchAverage)

    val max: Double
        get() = pitch * pitchAverage
}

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
