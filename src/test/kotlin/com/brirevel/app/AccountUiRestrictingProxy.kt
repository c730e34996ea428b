package com.brirevel.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Forwards the app's HTTP requests to the backend stand-in on [targetPort], except those whose
 * request line starts with [restricted] (e.g. "PATCH /v1/account"): these are answered as the server
 * answers an account an administrator has restricted (403, user_blocked), which the stand-in has no
 * switch for.
 */
class AccountUiRestrictingProxy(private val targetPort: Int, private val restricted: String) : AutoCloseable {
    /**
     * Port 0 picks a free port; the socket listens on loopback only, with a backlog of 50.
     */
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val endpoint: String get() = "http://127.0.0.1:${socket.localPort}/v1/analyze"

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                // Closing the socket makes accept throw; runCatching turns that into null, which
                // ends the loop.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { forward(client) } }
            }
        }
    }

    private fun forward(client: Socket) = client.use {
        val input = client.getInputStream()
        val head = readHead(input)
        // Case-insensitive, multi-line header match, so "content-length: 42" reads 42 body bytes;
        // with no such header the body is empty.
        val length = Regex("(?im)^content-length: *(\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 0
        val body = input.readNBytes(length)
        // A prefix test on the raw head, so "PATCH /v1/account" also catches any longer path that
        // begins with it.
        if (head.startsWith(restricted)) {
            val reply = """{"error":"user_blocked"}""".toByteArray()
            client.getOutputStream().apply {
                // The connection is closed by use right after this reply, matching the Connection:
                // close header, so the client reads exactly one response.
                write("HTTP/1.1 403 Forbidden\r\nContent-Type: application/json\r\nContent-Length: ${reply.size}\r\nConnection: close\r\n\r\n".toByteArray())
                write(reply); flush()
            }
            return@use
        }
        Socket(InetAddress.getLoopbackAddress(), targetPort).use { upstream ->
            upstream.getOutputStream().apply { write(head.toByteArray(Charsets.ISO_8859_1)); write(body); flush() }
            upstream.getInputStream().copyTo(client.getOutputStream())
        }
    }

    private fun readHead(input: InputStream): String {
        val out = ByteArrayOutputStream()
        // Stops at the blank line that ends the headers, or at end of stream if the client sends
        // less.
        while (!out.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) break
            out.write(b)
        }
        return out.toString(Charsets.ISO_8859_1)
    }

    override fun close() = socket.close()
}
