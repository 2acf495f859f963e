/*
 * Reads and writes LoginEntity as a JSON object with "user" and "token" keys, handing each value
 * to an adapter obtained from the given Moshi. Reading builds the entity through the
 * default-argument constructor, so an absent token takes the class default. Writing always emits
 * both keys.
 */
package com.dorrerix.tuner.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginEntityJsonAdapter(moshi: Moshi) : JsonAdapter<LoginEntity>() {
  /**
   * selectName returns 0 for "user" and 1 for "token", so this order must match the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user", "token")

  private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(),
      "user")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  @Volatile
  private var constructorRef: Constructor<LoginEntity>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("LoginEntity").append(')') }

  override fun fromJson(reader: JsonReader): LoginEntity {
    @Suppress("NAME_SHADOWING") val reader = reader

    var user: User? = null
    var token: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user",
            "user", reader)
        1 -> {
          token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token",
              "token", reader)
          // Bit 1 of the mask flags token as defaulted; clearing it marks token as supplied,
          // turning -1 into -3.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructorRef = constructorRef
    // The reflected constructor is looked up once and cached in the volatile field; concurrent
    // first calls only repeat the lookup.
    val constructorToUse =
        localConstructorRef ?: LoginEntity::class.java.getDeclaredConstructor(User::class.java,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        constructorRef = it }
    // User has no default, so a missing key throws; a null token is replaced by the default
    // because its mask bit stays set.
    return constructorToUse.newInstance(
        user ?: throw Util.missingProperty("user", "user", reader),
        token,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: LoginEntity?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user")
    userAdapter.toJson(writer, value.user)
    writer.name("token")
    stringAdapter.toJson(writer, value.token)
    writer.endObject()
  }
}
