/*
 * Converts User objects to and from JSON objects with the keys vipInfo and userId through Moshi.
 * Reading matches each key against a prebuilt options table and hands its value to a nested
 * adapter. It also records in a bitmask which defaultable parameters were present, then builds the
 * User through a cached reflective constructor. Writing always emits both keys in a fixed order.
 */
package com.dorrerix.tuner.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
class UserJsonAdapter(moshi: Moshi) : JsonAdapter<User>() {
    /**
     * Key order sets the indices selectName returns in fromJson: vipInfo is 0, userId is 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("vipInfo",
            "userId")

    private val vipInfoAdapter: JsonAdapter<VipInfo> = moshi.adapter(VipInfo::class.java,
            emptySet(), "vipInfo")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "userId")

    @Volatile
    private var constructorRef: Constructor<User>? = null

    override fun toString(): String = StringBuilder(26).apply {
        append("GeneratedJsonAdapter(").append("User").append(')')
    }.toString()

    @Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): User {
        var vipInfo: VipInfo? = null
        var userId: String? = null
        // All bits set means every defaultable parameter takes its default; reading userId clears
        // bit 1, so input holding only vipInfo passes -1 and userId gets its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped, a repeated key overwrites the earlier value,
            // and an explicit JSON null throws.
            when (reader.selectName(options)) {
                0 -> vipInfo = vipInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "vipInfo", "vipInfo", reader)
                1 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                            "userId", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Kotlin's defaults-aware constructor takes the parameters, an int mask and a
        // DefaultConstructorMarker, filled by the trailing null.
        val localConstructor: Constructor<User> = this.constructorRef ?: User::class.java.getDeclaredConstructor(
                VipInfo::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // A missing vipInfo fails here with missingProperty, while a missing userId is passed as
        // null and replaced because its mask bit is still set.
        return localConstructor.newInstance(
                vipInfo ?: throw Util.missingProperty("vipInfo", "vipInfo", reader),
                userId,
                mask0,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: User?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("vipInfo")
        vipInfoAdapter.toJson(writer, value.vipInfo)
        writer.name("userId")
        stringAdapter.toJson(writer, value.userId)
        writer.endObject()
    }
}
