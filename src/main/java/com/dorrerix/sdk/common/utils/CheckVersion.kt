/*
 * Holds one required flag; JSON without it fails to parse.
 */
package com.dorrerix.sdk.common.utils

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class CheckVersion(

    val advanced: Boolean

)
