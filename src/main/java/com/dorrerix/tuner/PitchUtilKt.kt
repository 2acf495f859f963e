@file:JvmName("PitchUtilKt")

package com.dorrerix.tuner

import com.dorrerix.tuner.entity.pitchAverage
import com.dorrerix.tuner.entity.pitchBase
import kotlin.math.abs
import kotlin.math.ln

fun Double.aboveBase() = ln(this / pitchBase) / ln(pitchAverage)

fun Double.diff(other: Double) = aboveBase() - other.aboveBase()

/**
 * Two pitches match when they differ by less than 0.05 steps of pitchAverage.
 */
fun Double.isSame(other: Double): Boolean {
    val diff = abs(diff(other))
    return diff < 0.05
}
