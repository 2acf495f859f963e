/*
 * A timestamped pitch estimate, with its nearest string's index and entity.
 */
package com.dorrerix.tuner

import com.dorrerix.tuner.entity.StringEntity

data class PitchResult(
    val time: Long,
    val pitch: Double,
    val index: Int,
    val stringEntity: StringEntity,
)
