package com.dorrerix.tuner

import android.Manifest
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import com.dorrerix.base.BaseValue
import java.io.File
import java.lang.reflect.Proxy
import java.net.Socket
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/** The stub server from stubs/, started on demand, and a wait that runs the main looper. */
object TestHost {
    val popupFile: File = File.createTempFile("popup", ".json").apply { delete() }

    private var server: Process? = null

    /** Starts the stub server unless it runs. */
    fun startServer() {
        if (server?.isAlive == true) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/server/StubServer.java", "18080", popupFile.path).inheritIO().start().also { process ->
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            waitUntil(20_000) { runCatching { Socket("127.0.0.1", 18080).close() }.isSuccess }
        }
    }

    fun stopServer() {
        server?.apply { destroy(); waitFor() }
    }

    /** Feeds the microphone a sine of [hertz] at 44100 Hz, in real time, with its phase kept across reads. */
    fun feedSine(hertz: Double) {
        var sample = 0L
        ShadowAudioRecord.setSourceProvider {
            object : AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    for (i in 0 until sizeInShorts) {
                        audioData[offsetInShorts + i] = (8000 * sin(2 * PI * hertz * sample++ / 44100)).toInt().toShort()
                    }
                    Thread.sleep(sizeInShorts * 1000L / 44100)
                    return sizeInShorts
                }
            }
        }
    }

    /** Tells Robolectric's media shadows that every raw clip plays for half a second. */
    fun media() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(500, 0) }
    }

    /**
     * What the system's consent screen hands back: result data holding a media projection token, a
     * Binder whose IMediaProjection answers true, 0 or null to every call.
     */
    fun projectionConsent(): Intent {
        val type = Class.forName("android.media.projection.IMediaProjection")
        val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        }
        val token = Binder().apply { attachInterface(projection as IInterface, type.name) }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }

    /** Home after the privacy agreement, with the microphone granted. */
    fun home(): HomeActivity {
        media()
        BaseValue.save("show_privacy", true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /** Runs the main looper, letting its clock follow real time, until [done] or the timeout. */
    fun waitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (Looper.getMainLooper() != null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
