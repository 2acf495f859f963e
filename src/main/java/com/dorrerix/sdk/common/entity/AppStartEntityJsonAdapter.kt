/*
 * Converts AppStartEntity to and from JSON with Moshi, reading only "sessionId" and skipping every
 * other key. fromJson records in a bit mask which constructor parameters were read. If all were
 * read it calls the primary constructor; otherwise it calls Kotlin's synthetic defaults
 * constructor through reflection and caches that constructor in constructorRef. toJson delegates
 * to writeEntity.
 */
package com.dorrerix.sdk.common.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AppStartEntityJsonAdapter(moshi: Moshi) : JsonAdapter<AppStartEntity>() {
    /**
     * selectName returns 0 for "sessionId" and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sessionId")

    private val sessionIdAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "sessionId")

    /**
     * Volatile so a constructor stored by one thread is seen by others; concurrent first lookups
     * each store an equal constructor.
     */
    @Volatile
    private var constructorRef: Constructor<AppStartEntity>? = null

    override fun toJson(writer: JsonWriter, value: AppStartEntity?) {
        return writeEntity(writer, value)
    }

    override fun fromJson(reader: JsonReader): AppStartEntity {
        var sessionId: String? = null
        // A set bit means that parameter still needs its default; -1 starts with every bit set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    sessionId = this.sessionIdAdapter.fromJson(reader)
                    // An explicit JSON null throws instead of falling back to the default.
                    if (sessionId == null) {
                        throw Util.unexpectedNull(
                            "sessionId",
                            "sessionId",
                            reader
                        )
                    }
                    // Bit 0 cleared: sessionId was present, so its default is not needed
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        // {"sessionId":"abc"} leaves 0xfffffffe and builds directly; {} leaves -1, so the
        // synthetic constructor fills in "".
        if (mask0 == 0xfffffffe.toInt()) {
            return AppStartEntity(
                sessionId!!
            )
        } else {
            val localConstructor: Constructor<AppStartEntity>? = this.constructorRef
            // The synthetic constructor takes the parameters, the int mask and a
            // DefaultConstructorMarker, for which null is passed.
            val constructor = localConstructor ?: AppStartEntity::class.java.getDeclaredConstructor(
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            return constructor.newInstance(
                sessionId,
                mask0,
                null,
                /* DefaultConstructorMarker */
            )
        }
    }

    /**
     * Null values throw here; callers needing nulls must wrap the adapter with nullSafe().
     */
    private fun writeEntity(writer: JsonWriter, entity: AppStartEntity?) {
        if (entity == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sessionId")
        this.sessionIdAdapter.toJson(writer, entity.sessionId)
        writer.endObject()
    }

    override fun toString(): String {
        // 36 is exactly the length of "GeneratedJsonAdapter(AppStartEntity)".
        return buildString(36) {
            append("GeneratedJsonAdapter(")
            append("AppStartEntity")
            append(')')
        }
    }
}
