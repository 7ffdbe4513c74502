package org.dorlabex.corridor

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Starts the local DHT node (stubs/dht-node.js) on 127.0.0.1 for a test and stops it on close. */
class LocalDht : AutoCloseable {
    private val process = ProcessBuilder("node", "stubs/dht-node.js")
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    /**
     * The node prints its port as its first stdout line; readLine blocks until then, and a closed
     * stream or non-numeric line fails construction.
     */
    val router = "127.0.0.1:" + process.inputStream.bufferedReader().readLine().trim().toInt()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Waits up to [seconds] for [done], letting the main looper run queued work meanwhile. */
fun await(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(100)
        // Queued main-looper work must run here, or a condition set by posted work would never
        // turn true.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
