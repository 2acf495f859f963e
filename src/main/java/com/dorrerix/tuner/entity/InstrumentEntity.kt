/*
 * Holds an instrument's name, icon drawable, string list and optional base string.
 */
package com.dorrerix.tuner.entity

import androidx.annotation.DrawableRes

data class InstrumentEntity(
    val name: String,
    @DrawableRes val iconRes: Int,
    val stringList: List<StringEntity>,
    val baseString: StringEntity? = null,
)
