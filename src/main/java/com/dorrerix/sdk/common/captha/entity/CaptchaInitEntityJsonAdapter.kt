/*
 * Converts CaptchaInitEntity to and from a JSON object with the keys ticket, type, captchaId and
 * rawContent. fromJson reads values into locals and clears one bit of mask0 for each key it reads.
 * With all four keys present it calls the plain constructor; otherwise it calls Kotlin's synthetic
 * defaults constructor, which it looks up once by reflection and caches. toJson always writes all
 * four keys in a fixed order.
 */
package com.dorrerix.sdk.common.captha.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CaptchaInitEntityJsonAdapter(
        moshi: Moshi
) : JsonAdapter<CaptchaInitEntity>() {
    /**
     * Indices 0 to 3 pick the when branches in fromJson and match mask bits 0 to 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ticket", "type",
            "captchaId", "rawContent")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "ticket")

    /**
     * Primitive int adapter; a JSON null for type is rejected rather than read as 0.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "type")

    /**
     * Volatile, so every thread sees a cached constructor; a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CaptchaInitEntity>? = null

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("CaptchaInitEntity").append(')')
    }

    override fun fromJson(reader: JsonReader): CaptchaInitEntity {
        var ticket: String? = null
        // Starts at 0 rather than null, so an unboxed int can reach the reflective constructor
        // even when the key is absent.
        var type: Int? = 0
        var captchaId: String? = null
        var rawContent: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws instead of falling back to the default.
                    ticket = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ticket", "ticket", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    type = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    captchaId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("captchaId",
                            "captchaId", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    rawContent = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rawContent",
                            "rawContent", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: reading all four keys clears bits 0 to 3 and leaves 0xfffffff0; reading only
        // ticket and type leaves 0xfffffffc, so captchaId and rawContent take their defaults.
        if (mask0 == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CaptchaInitEntity(
                    ticket = ticket!!,
                    type = type!!,
                    captchaId = captchaId!!,
                    rawContent = rawContent!!
            )
        }
        // Reflectively invoke the synthetic defaults constructor as there is at least one parameter with default value set
        val localConstructor: Constructor<CaptchaInitEntity> = this.constructorRef ?:
                CaptchaInitEntity::class.java.getDeclaredConstructor(String::class.java,
                        Int::class.javaPrimitiveType, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Set mask bits make the constructor use defaults, so the nulls passed for absent strings
        // are ignored; the final null fills the marker slot.
        return localConstructor.newInstance(ticket, type, captchaId, rawContent, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: CaptchaInitEntity?) {
        if (value_ == null) {
            // Null values are refused; callers who need null support must wrap this adapter with
            // nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ticket")
        stringAdapter.toJson(writer, value_.ticket)
        writer.name("type")
        intAdapter.toJson(writer, value_.type)
        writer.name("captchaId")
        stringAdapter.toJson(writer, value_.captchaId)
        writer.name("rawContent")
        stringAdapter.toJson(writer, value_.rawContent)
        writer.endObject()
    }
}
