package org.dorlabex.corridor

/** Starts the local DHT node (stubs/dht-node.js) on 127.0.0.1 for a test and stops it on close. */
class LocalDht : AutoCloseable {
    private val process = ProcessBuilder("node", "stubs/dht-node.js")
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    val router = "127.0.0.1:" + process.inputStream.bufferedReader().readLine().trim().toInt()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
