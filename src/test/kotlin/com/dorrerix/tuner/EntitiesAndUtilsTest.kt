/*
 * Checks the Moshi adapters of the app's JSON entities, the zip extraction helper, month
 * formatting and the round image view. The adapter test walks a table with one row per class. Each
 * row gives the class name, a full JSON, the JSON expected from defaults (null when required keys
 * make an empty object fail), and one key to set to null. For each row the test round-trips the
 * full JSON, checks the defaults or the failure, and checks that an explicit null is rejected.
 */
package com.dorrerix.tuner

import android.graphics.RectF
import android.view.View
import com.dorrerix.base.utils.calendarToMonth
import com.dorrerix.base.utils.unzip
import com.dorrerix.base.utils.widget.CircleImageView
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.File
import java.nio.file.Files
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntitiesAndUtilsTest {

    /**
     * Written in the adapter's own key order, so the round trip compares equal as a string.
     */
    private val vipInfo = """{"expireTime":1767225600000,"trialVip":true,"validVip":true,"vipType":2,"vipCount":3}"""
    /**
     * What VipInfo writes back when every key is missing.
     */
    private val vipDefaults = """{"expireTime":0,"trialVip":false,"validVip":false,"vipType":0,"vipCount":0}"""

    // class, full JSON, JSON of the defaults read from {} (null where a key is required), key to set null
    private val entities = listOf(
        listOf("com.dorrerix.tuner.entity.VipInfo", vipInfo, vipDefaults, "vipType"),
        listOf("com.dorrerix.tuner.entity.User", """{"vipInfo":$vipInfo,"userId":"u1"}""", null, "userId"),
        listOf("com.dorrerix.tuner.entity.LoginEntity", """{"user":{"vipInfo":$vipInfo,"userId":"u1"},"token":"t1"}""", null, "token"),
        listOf("com.dorrerix.aliauth.AuthEntity", """{"key":"k1"}""", """{"key":""}""", "key"),
        listOf("com.dorrerix.alipay.entity.AliPayEntity", """{"credential":"c1","codeUrl":"https://pay.test/c1"}""", """{"credential":"","codeUrl":""}""", "codeUrl"),
        listOf("com.dorrerix.sdk.common.entity.AppStartEntity", """{"sessionId":"s1"}""", """{"sessionId":""}""", "sessionId"),
        listOf("com.dorrerix.sdk.common.utils.CheckVersion", """{"advanced":true}""", null, "advanced"),
        listOf("com.dorrerix.sdk.common.captha.entity.CaptchaInitEntity", """{"ticket":"t1","type":2,"captchaId":"id1","rawContent":"raw"}""", """{"ticket":"","type":0,"captchaId":"","rawContent":""}""", "type"),
        listOf("com.dorrerix.sdk.common.captha.entity.CaptchaVerifyEntity", """{"retry":true,"success":true,"ticket":"t1"}""", """{"retry":false,"success":false,"ticket":""}""", "success"),
    )

    @Test
    fun adaptersReadDefaultRejectNullAndWriteBack() {
        val moshi = Moshi.Builder().build()
        for ((name, json, defaults, nullKey) in entities) {
            // Loading classes by name lets one loop cover entities from several modules through a
            // single untyped adapter.
            val adapter = moshi.adapter<Any>(Class.forName(name!!))
            // toJson must reproduce the input exactly, key order included.
            assertEquals(name, json, adapter.toJson(adapter.fromJson(json)))
            if (defaults == null) {
                assertThrows(name, JsonDataException::class.java) { adapter.fromJson("{}") }
            } else {
                // An unknown key is skipped and every field keeps its default.
                assertEquals(name, defaults, adapter.toJson(adapter.fromJson("""{"unknown":1}""")))
            }
            // Replaces the key's value with null, whether the value is a quoted string or runs to
            // the next comma or brace. For example, "vipType":2 becomes "vipType":null, and
            // "userId":"u1" becomes "userId":null.
            val withNull = json!!.replace(Regex("\"$nullKey\":(\"[^\"]*\"|[^,}]*)"), "\"$nullKey\":null")
            // An explicit null is rejected even for keys that have a default.
            assertThrows(name, JsonDataException::class.java) { adapter.fromJson(withNull) }
        }
    }

    @Test
    fun unzipFillsASiblingFolderAndRefusesEntriesOutsideIt() {
        val dir = Files.createTempDirectory("unzip").toFile()
        // Each entry's content is its own name. Names ending in "/" become directory entries with
        // no content.
        fun zip(name: String, vararg entries: String) = File(dir, name).apply {
            ZipOutputStream(outputStream()).use { out ->
                entries.forEach { out.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) out.write(it.toByteArray()) }
            }
        }
        // Extracts beside the archive into a folder named after it without the extension, so
        // songs.zip fills songs/.
        zip("songs.zip", "a/", "a/b.txt", "c.txt", "d/e.txt").unzip()
        assertEquals("a/b.txt", File(dir, "songs/a/b.txt").readText())
        assertEquals("c.txt", File(dir, "songs/c.txt").readText())
        assertEquals("d/e.txt", File(dir, "songs/d/e.txt").readText())

        // An entry that climbs out with ../ throws, and nothing is written outside the folder.
        assertThrows(SecurityException::class.java) { zip("evil.zip", "../outside.txt").unzip() }
        assertFalse(File(dir, "outside.txt").exists())
    }

    @Test
    fun calendarToMonthPadsTheMonth() {
        // Calendar months count from zero (MARCH is 2), yet the output shows 03, so the helper
        // adds one and pads to two digits; November gives 11.
        assertEquals("2026年03月", calendarToMonth(Calendar.getInstance().apply { set(2026, Calendar.MARCH, 15) }))
        assertEquals("2026年11月", calendarToMonth(Calendar.getInstance().apply { set(2026, Calendar.NOVEMBER, 1) }))
    }

    @Test
    fun circleImageViewCornerIsHalfItsWidth() {
        // The view needs the app theme to be created.
        val context = RuntimeEnvironment.getApplication().apply { setTheme(R.style.AppTheme) }
        val view = CircleImageView(context)
        // Measured at exactly 200 px, both corners are 100, half the width. An empty RectF still
        // yields 100, so the size does not depend on the bounds passed in.
        val exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
        view.measure(exactly, exactly)
        assertEquals(100f, view.shapeAppearanceModel.topLeftCornerSize.getCornerSize(RectF()), 0f)
        assertEquals(100f, view.shapeAppearanceModel.bottomRightCornerSize.getCornerSize(RectF()), 0f)
    }
}
