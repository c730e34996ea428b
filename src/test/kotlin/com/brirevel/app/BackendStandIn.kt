package com.brirevel.app

import android.content.Context
import java.io.File

/**
 * Runs the backend stand-in (stubs/server/server.py) on a free local port for a test class, and
 * points the app's own endpoint setting (`settings`/`aiEndpoint`) at it.
 */
class BackendStandIn(config: File? = null) : AutoCloseable {
    private val process: Process
    val port: Int

    init {
        val command = mutableListOf("python3", "stubs/server/server.py", "0")
        if (config != null) command += listOf("--config", config.path)
        process = ProcessBuilder(command).redirectErrorStream(true).start()
        val line = process.inputStream.bufferedReader().readLine()
            ?: error("backend stand-in did not start")
        port = line.substringAfter("listening on ").trim().toInt()
    }

    val endpoint: String get() = "http://localhost:$port/v1/analyze"

    /** The app reads its server from this setting before the built-in default. */
    fun pointAppAt(context: Context) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("aiEndpoint", endpoint).commit()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
