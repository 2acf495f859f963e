/*
 * Reads and writes CaptchaVerifyEntity as a JSON object with the keys retry, success and ticket.
 * fromJson clears bit 0, 1 or 2 of mask0 as it reads each key. It calls the plain constructor when
 * all three keys appear, and otherwise the cached synthetic defaults constructor. toJson writes
 * all three keys every time.
 */
package com.dorrerix.sdk.common.captha.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CaptchaVerifyEntityJsonAdapter(
        moshi: Moshi
) : JsonAdapter<CaptchaVerifyEntity>() {
    /**
     * Indices 0 to 2 pick the when branches below and match mask bits 0 to 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("retry", "success", "ticket")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "retry")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "ticket")

    @Volatile
    private var constructorRef: Constructor<CaptchaVerifyEntity>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("CaptchaVerifyEntity").append(')')
    }

    override fun fromJson(reader: JsonReader): CaptchaVerifyEntity {
        // Both booleans start as false rather than null, so absent keys still pass unboxed values
        // to the reflective constructor.
        var retry: Boolean? = false
        var success: Boolean? = false
        var ticket: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null throws rather than becoming false.
                    retry = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("retry", "retry",
                            reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
                            "success", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    ticket = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ticket", "ticket",
                            reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: reading all three keys leaves 0xfffffff8; a body with only success leaves
        // 0xfffffffd, so retry and ticket take their defaults.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CaptchaVerifyEntity(
                    retry = retry!!,
                    success = success!!,
                    ticket = ticket!!
            )
        }
        // Reflectively invoke the synthetic defaults constructor as there is at least one parameter with default value set
        val localConstructor: Constructor<CaptchaVerifyEntity> = this.constructorRef ?:
                CaptchaVerifyEntity::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The constructor is looked up once with the int mask and marker types after the three
        // fields; set mask bits choose defaults, and the final null fills the marker slot.
        return localConstructor.newInstance(retry, success, ticket, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: CaptchaVerifyEntity?) {
        if (value_ == null) {
            // Refuses null; wrap this adapter with nullSafe() to allow it.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("retry")
        booleanAdapter.toJson(writer, value_.retry)
        writer.name("success")
        booleanAdapter.toJson(writer, value_.success)
        writer.name("ticket")
        stringAdapter.toJson(writer, value_.ticket)
        writer.endObject()
    }
}
