/*
 * Reads and writes AliPayEntity as a JSON object with credential and codeUrl string fields via
 * Moshi. fromJson clears one mask bit for each field it finds, skips unknown names and rejects
 * explicit nulls. A fully populated object goes through the primary constructor. Otherwise a
 * cached reflective defaults constructor fills in the missing fields. toJson writes both fields in
 * a fixed order.
 */
package com.dorrerix.alipay.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class AliPayEntityJsonAdapter(moshi: Moshi) : JsonAdapter<AliPayEntity>() {
    /**
     * The order matters: index 0 maps to credential and 1 to codeUrl in the when below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("credential", "codeUrl")
    /**
     * A single String adapter is shared by both fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "credential"
    )

    @Volatile
    private var constructorRef: Constructor<AliPayEntity>? = null

    override fun fromJson(reader: JsonReader): AliPayEntity {
        // Bit 0 tracks credential and bit 1 tracks codeUrl; a set bit means that field was not
        // read.
        var mask = -1
        var codeUrl: String? = null
        var credential: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    credential = this.stringAdapter.fromJson(reader)
                    // Explicit nulls throw instead of taking the empty default.
                    if (credential == null) {
                        throw Util.unexpectedNull(
                            "credential", "credential",
                            reader
                        )
                    }
                    mask = mask and 1.inv()
                }

                1 -> {
                    codeUrl = this.stringAdapter.fromJson(reader)
                    if (codeUrl == null) {
                        throw Util.unexpectedNull(
                            "codeUrl",
                            "codeUrl",
                            reader
                        )
                    }
                    // Clears bit 1, the codeUrl bit.
                    mask = mask and 2.inv()
                }
            }
        }
        reader.endObject()

        // Example: -1 and ~1 and ~2 gives -4, so both fields arrived. With only credential present
        // the mask stays -3 and the reflective path runs.
        if (mask == -4) {
            return AliPayEntity(credential as String, codeUrl as String)
        }
        // The reflective lookup happens at most once per adapter in the common case; later calls
        // reuse the cached constructor.
        val constructor = this.constructorRef ?: AliPayEntity::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also {
            this.constructorRef = it
        }

        // A missing field arrives here as null, and its set bit tells the synthetic constructor to
        // use the empty-string default.
        return constructor.newInstance(credential, codeUrl, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: AliPayEntity?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("credential")
        this.stringAdapter.toJson(writer, value.credential)
        writer.name("codeUrl")
        this.stringAdapter.toJson(writer, value.codeUrl)
        writer.endObject()
    }

    public override fun toString(): String {
        // 34 is the exact length of "GeneratedJsonAdapter(AliPayEntity)".
        val sb = StringBuilder(34)
        sb.append("GeneratedJsonAdapter(").append("AliPayEntity").append(')')
        return sb.toString()
    }
}
