/*
 * Converts VipInfo objects to and from JSON objects with five scalar keys through Moshi, using
 * shared long, boolean and int adapters. fromJson starts each field at zero or false. It
 * overwrites each field whose key appears and clears that field's bit in a mask. It then calls
 * VipInfo's defaults-aware constructor through a reflective handle cached on first use. Absent
 * fields thus take the data class defaults. toJson writes all five fields every time in
 * declaration order.
 */
package com.dorrerix.tuner.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
class VipInfoJsonAdapter(moshi: Moshi) : JsonAdapter<VipInfo>() {
    /**
     * The order here fixes the selectName indices 0 to 4 that the when branches in fromJson depend
     * on, so both must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("expireTime",
            "trialVip", "validVip", "vipType", "vipCount")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "expireTime")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "trialVip")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "vipType")

    @Volatile
    private var constructorRef: Constructor<VipInfo>? = null

    /**
     * Capacity 29 is the 21-character prefix, the 7 letters of VipInfo and the closing
     * parenthesis.
     */
    override fun toString(): String = StringBuilder(29).apply {
        append("GeneratedJsonAdapter(").append("VipInfo").append(')')
    }.toString()

    override fun fromJson(reader: JsonReader): VipInfo {
        var expireTime: Long = 0L
        var trialVip: Boolean = false
        var validVip: Boolean = false
        var vipType: Int = 0
        var vipCount: Int = 0
        // Bit n stays set while field n is absent. For {"trialVip":true,"vipCount":3}, bits 1 and
        // 4 are cleared: -1 (0xffffffff) becomes 0xfffffffd and then 0xffffffed. Bits 0, 2 and 3
        // stay set, so expireTime, validVip and vipType take the constructor defaults.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A JSON null on any known key throws unexpectedNull, since all five fields are
            // primitives. Unknown keys are skipped, and with a duplicate key the last value wins.
            when (reader.selectName(options)) {
                0 -> {
                    expireTime = longAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("expireTime",
                            "expireTime", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    trialVip = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("trialVip",
                            "trialVip", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    validVip = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("validVip",
                            "validVip", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    vipType = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("vipType",
                            "vipType", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    vipCount = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("vipCount",
                            "vipCount", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The parameter list is the five field types, then an int mask and a
        // DefaultConstructorMarker.
        val localConstructor: Constructor<VipInfo> = this.constructorRef ?:
                VipInfo::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The trailing null fills the marker slot, and mask0 tells the constructor which of the
        // arguments to replace with defaults.
        return localConstructor.newInstance(
                expireTime,
                trialVip,
                validVip,
                vipType,
                vipCount,
                mask0,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: VipInfo?) {
        // Null input is rejected; nullable values need nullSafe() wrapping.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("expireTime")
        longAdapter.toJson(writer, value.expireTime)
        writer.name("trialVip")
        booleanAdapter.toJson(writer, value.trialVip)
        writer.name("validVip")
        booleanAdapter.toJson(writer, value.validVip)
        writer.name("vipType")
        intAdapter.toJson(writer, value.vipType)
        writer.name("vipCount")
        intAdapter.toJson(writer, value.vipCount)
        writer.endObject()
    }
}
