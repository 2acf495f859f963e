/*
 * Converts AuthEntity to and from a JSON object with a single "key" field using Moshi. Reading
 * walks the object's names, skips unknown ones and records the fields that arrived in a bit mask.
 * It then calls either the primary constructor or the reflective defaults constructor, which it
 * caches. Writing always emits the key field.
 */
package com.dorrerix.aliauth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class AuthEntityJsonAdapter(moshi: Moshi) : JsonAdapter<AuthEntity>() {
    /**
     * selectName returns 0 for "key" and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("key")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "key"
    )

    /**
     * The reflective constructor is cached here. Volatile makes one thread's lookup visible to the
     * others, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AuthEntity>? = null


    override fun fromJson(reader: JsonReader): AuthEntity {
        // A set bit means that field has not been read. All bits set means every field takes its
        // default.
        var index = -1
        var key: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // If "key" appears twice, the later value overwrites the earlier one.
                    key = this.stringAdapter.fromJson(reader)
                    // An explicit JSON null is rejected instead of falling back to the default.
                    if (key == null) {
                        throw Util.unexpectedNull(
                            "key", "key",
                            reader
                        )
                    }
                    // Clears bit 0: -1 and ~1 gives -2, which marks key as present.
                    index = index and 1.inv()
                }
            }
        }
        reader.endObject()
        // -2 means the only field was supplied, so the primary constructor can take it directly.
        if (index == -2) {
            return AuthEntity(key as String)
        }
        val constructor = this.constructorRef ?: AuthEntity::class.java.getDeclaredConstructor(
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also {
            this.constructorRef = it
        }
        // key may still be null here. Bit 0 is still set, so the synthetic constructor substitutes
        // the empty-string default.
        return constructor.newInstance(key, index, null)
    }


    override fun toJson(writer: JsonWriter, value: AuthEntity?) {
        if (value == null) {
            // Null is refused here; wrapping the adapter with nullSafe lets null be written.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key")
        this.stringAdapter.toJson(writer, value.key)
        writer.endObject()
    }

    override fun toString(): String {
        // 32 is the exact length of "GeneratedJsonAdapter(AuthEntity)".
        val sb = StringBuilder(32)
        sb.append("GeneratedJsonAdapter(").append("AuthEntity").append(')')
        return sb.toString()
    }

}
