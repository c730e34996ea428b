/*
 * Sends JSON requests and raw downloads to a server whose base address is the configured endpoint
 * with a trailing "/v1/analyze" removed. Both public suspend functions run the blocking
 * HttpURLConnection work on a shared pool of daemon threads and return the result through a
 * cancellable continuation. Cancelling the coroutine cancels the pool task and disconnects
 * whatever connection is open. request hands each attempt to exchange, which sets headers, writes
 * the body, caps the response size and turns non-2xx statuses into ServerException; downloadBytes
 * does its own single GET and maps 404 to null.
 */
package com.brirevel.app

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

internal class ServerApi(private val config: AiConnection) {
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, authenticated: Boolean = true): JSONObject {
        require(validAnalysisEndpoint(config.endpoint)) { "서버 주소를 확인해 주세요." }
        // For example, an endpoint ending in "/v1/analyze" loses only that suffix, and path is
        // then appended directly, so path must start with "/".
        val baseUrl = config.endpoint.removeSuffix("/v1/analyze")
        return suspendCancellableCoroutine { continuation ->
            var activeConnection: HttpURLConnection? = null
            val task = executor.submit {
                var lastError: Exception? = null
                // Two attempts, indexed 0 and 1; a success or a final failure leaves the task
                // through return@submit.
                repeat(2) { attempt ->
                    try {
                        // Each attempt opens a fresh connection, because exchange always
                        // disconnects the one it was given.
                        val connection = (URI(baseUrl + path).toURL().openConnection() as HttpURLConnection).also { activeConnection = it }
                        // Inventory and media responses are allowed to be much larger
                        val maxBytes = if (path.endsWith("/inventory") || path.contains("/media/")) 8 * 1024 * 1024 else 64 * 1024
                        // The limit is 8,388,608 bytes for inventory and media paths and 65,536
                        // bytes for everything else.
                        val result = exchange(connection, method, body, authenticated, maxBytes)
                        // The isActive checks keep a cancelled call from being resumed a second
                        // time.
                        if (continuation.isActive) continuation.resume(result)
                        return@submit
                    } catch (error: Exception) {
                        // Any other exception, including the size check in exchange, gets one more
                        // attempt.
                        lastError = error
                        // Transport failures are retried once; server errors fail immediately
                        if (error is ServerException || attempt == 1 || !continuation.isActive) {
                            if (continuation.isActive) continuation.resumeWithException(error)
                            return@submit
                        }
                        // The wait before the second attempt is 250 ms; an interrupt from
                        // task.cancel(true) is swallowed here.
                        try { Thread.sleep(250L) } catch (ignored: InterruptedException) {}
                    }
                }
                val finalError = lastError
                if (continuation.isActive && finalError != null) continuation.resumeWithException(finalError)
            }
            // Registered after submit, so a cancel that arrives first still reaches the task and
            // its connection.
            continuation.invokeOnCancellation { task.cancel(true); activeConnection?.disconnect() }
        }
    }

    suspend fun downloadBytes(path: String, authenticated: Boolean = true): ByteArray? {
        require(validAnalysisEndpoint(config.endpoint)) { "서버 주소를 확인해 주세요." }
        val baseUrl = config.endpoint.removeSuffix("/v1/analyze")
        return suspendCancellableCoroutine { continuation ->
            var activeConnection: HttpURLConnection? = null
            val task = executor.submit {
                try {
                    val connection = (URI(baseUrl + path).toURL().openConnection() as HttpURLConnection).apply {
                        // Same 15 s connect and 60 s read timeouts as exchange, and redirects are
                        // not followed.
                        activeConnection = this; requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 60_000
                        instanceFollowRedirects = false; setRequestProperty("Connection", "close")
                        if (authenticated) setRequestProperty("Authorization", "Bearer ${config.token}")
                    }
                    val status = connection.responseCode
                    // A missing resource is reported as null rather than as an error.
                    if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                        if (continuation.isActive) continuation.resume(null)
                        return@submit
                    }
                    if (status !in 200..299) throw ServerException(status)
                    // Unlike exchange, the whole body is read into memory without a maxBytes
                    // limit.
                    val bytes = connection.inputStream.use { it.readBytes() }
                    if (continuation.isActive) continuation.resume(bytes)
                } catch (error: Exception) {
                    // No retry here; ServerException and transport errors go straight to the
                    // caller.
                    if (continuation.isActive) continuation.resumeWithException(error)
                } finally { activeConnection?.disconnect() }
            }
            continuation.invokeOnCancellation { task.cancel(true); activeConnection?.disconnect() }
        }
    }

    /**
     * Called on a pool thread; it owns the connection and always disconnects it in finally.
     */
    private fun exchange(connection: HttpURLConnection, method: String, body: JSONObject?, authenticated: Boolean, maxBytes: Int): JSONObject {
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Connection", "close")
            if (authenticated) connection.setRequestProperty("Authorization", "Bearer ${config.token}")
            if (body != null) {
                val encoded = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                // The length is fixed, so the exact UTF-8 byte count is declared before writing.
                connection.setFixedLengthStreamingMode(encoded.size)
                connection.outputStream.use { it.write(encoded) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                // Error code from the JSON error body, if it can be read
                val error = runCatching {
                    connection.errorStream?.use { input ->
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(2048)
                        while (true) {
                            val count = input.read(chunk)
                            if (count < 0) break
                            buffer.write(chunk, 0, count)
                        }
                        // A missing "error" key yields ""; a null errorStream or a body that is
                        // not JSON also ends as "" through getOrNull.
                        JSONObject(String(buffer.toByteArray(), Charsets.UTF_8)).optString("error", "")
                    }
                }.getOrNull() ?: ""
                throw ServerException(status, error)
            }
            val output = connection.inputStream.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    // Checked before each write: with 63,000 bytes buffered, a 4,096-byte chunk
                    // makes 67,096, which exceeds 65,536 and fails.
                    check(buffer.size() + count <= maxBytes) { "서버 응답이 너무 큽니다." }
                    buffer.write(chunk, 0, count)
                }
                String(buffer.toByteArray(), Charsets.UTF_8)
            }
            return JSONObject(output)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * One pool of four threads is shared by every ServerApi instance; daemon threads do not
         * keep the process alive.
         */
        private val executor = Executors.newFixedThreadPool(4) { task -> Thread(task, "expiry-network").apply { isDaemon = true } }
    }
}
