/*
 * Converts CheckVersion to and from JSON with Moshi, reading only the "advanced" key and skipping
 * all others. The field has no default, so no mask or reflection is needed. A missing key throws
 * missingProperty, and an explicit null throws unexpectedNull. toJson delegates to writeVersion,
 * which rejects a null value.
 */
package com.dorrerix.sdk.common.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CheckVersionJsonAdapter(moshi: Moshi) : JsonAdapter<CheckVersion>() {
    private val options: JsonReader.Options = JsonReader.Options.of("advanced")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "advanced")

    override fun toJson(writer: JsonWriter, value: CheckVersion?) {
        return writeVersion(writer, value)
    }

    override fun fromJson(reader: JsonReader): CheckVersion {
        var advanced: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    advanced = this.booleanAdapter.fromJson(reader)
                    if (advanced == null) {
                        throw Util.unexpectedNull(
                            "advanced",
                            "advanced",
                            reader
                        )
                    }
                }
            }
        }
        reader.endObject()
        // {"x":1,"advanced":false} skips "x" and returns CheckVersion(false); {} reaches the
        // missingProperty error.
        if (advanced != null) {
            return CheckVersion(
                advanced
            )
        } else {
            throw Util.missingProperty("advanced", "advanced", reader)
        }
    }

    /**
     * Null values throw here; wrap the adapter with nullSafe() to write them.
     */
    private fun writeVersion(writer: JsonWriter, entity: CheckVersion?) {
        if (entity == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("advanced")
        this.booleanAdapter.toJson(writer, entity.advanced)
        writer.endObject()
    }

    override fun toString(): String {
        // 34 is exactly the length of "GeneratedJsonAdapter(CheckVersion)".
        return buildString(34) {
            append("GeneratedJsonAdapter(")
            append("CheckVersion")
            append(')')
        }
    }
}
