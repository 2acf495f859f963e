package com.dorrerix.tuner

import android.os.Looper
import java.io.File
import java.net.Socket
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The stub server from stubs/, started once per JVM, and a wait that runs the main looper. */
object TestHost {
    val popupFile: File = File.createTempFile("popup", ".json").apply { delete() }

    private val server: Process by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        ProcessBuilder(java, "stubs/server/StubServer.java", "18080", popupFile.path).inheritIO().start().also { process ->
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            waitUntil(20_000) { runCatching { Socket("127.0.0.1", 18080).close() }.isSuccess }
        }
    }

    fun startServer() {
        server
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
