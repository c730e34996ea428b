/*
 * Keeps a server-sent events stream to the family events endpoint open and passes each JSON data
 * frame to FamilyRealtimeSync.dispatchEvent. Each loop pass rereads the profile, family and
 * connection settings and stops if any is missing. It then opens one connection, reads it until
 * end of stream or an error, and waits a growing backoff before reconnecting. The open connection
 * is published in FamilyRealtimeSync.activeConnection, and sseConnected is cleared whenever a
 * cycle ends.
 */
package com.brirevel.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException
import kotlin.ranges.coerceAtMost

internal suspend fun CoroutineScope.runFamilyRealtimeSync(appCtx: Context) {
    // Backoff goes back to 3 s after each 200 response and doubles after every cycle, up to 25 s:
    // 3, 6, 12, 24, 25, 25.
    var backoff = 3_000L
    while (isActive) {
        val profile = AccountSession.profile(appCtx)
        val group = FamilySession.getFamily(appCtx)
        val connection = AiConnection.read(appCtx)
        if (profile == null || group == null || !connection.ready) {
            // Nothing to listen to: clear the live state and stop.
            FamilyRealtimeSync._uiState.update {
                it.copy(sseConnected = false, onlineCount = 0, onlineMembers = emptyList())
            }
            return
        }

        // --- one connection cycle --------------------------------------
        var conn: HttpURLConnection? = null
        try {
            val endpoint = connection.endpoint.trimEnd('/').removeSuffix("/v1/analyze")
            val url = URI("$endpoint/v1/family/events").toURL()
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                // If the stream is silent for longer than 90 s, the read throws; the generic catch
                // then leads to a reconnect.
                readTimeout = 90_000
                useCaches = false
                instanceFollowRedirects = false
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Authorization", "Bearer ${connection.token}")
            }
            conn = c
            // The connection is cleared in finally only while it is still this one, so a newer
            // cycle's connection is left alone.
            FamilyRealtimeSync.activeConnection = c

            val status = c.responseCode
            when (status) {
                HttpURLConnection.HTTP_OK -> {
                    backoff = 3_000L
                    val reader = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8))
                    while (isActive) {
                        val line = reader.readLine() ?: break // clean EOF -> reconnect
                        if (!line.startsWith("data: ")) continue // comments / event: lines
                        val payload = line.substring("data: ".length).trim()
                        if (payload.isEmpty()) continue
                        // A frame that is not valid JSON is dropped, and reading goes on.
                        runCatching { JSONObject(payload) }.getOrNull()?.let { frame ->
                            FamilyRealtimeSync.dispatchEvent(appCtx, frame)
                        }
                    }
                }
                // If fetching the family succeeds, control falls through to the backoff delay and
                // a fresh connection.
                401, 403, 404 -> {
                    // Access refused: clear the live state and re-check the membership.
                    FamilyRealtimeSync._uiState.update {
                        it.copy(sseConnected = false, onlineCount = 0, onlineMembers = emptyList())
                    }
                    val refreshed = runCatching { FamilyClient(appCtx).fetchMyFamily() }.getOrNull()
                    withContext(Dispatchers.Main) { FamilyRealtimeSync.notifyFamilyMetaChanged() }
                    // No family any more: stop listening.
                    if (refreshed == null) return
                }
                else -> { /* server unhappy — reconnect with growing backoff */ }
            }
        } catch (_: CancellationException) {
            // On cancellation the function returns at once and skips the delay; finally still
            // runs.
            return
        } catch (_: Exception) {
            // reconnect below
        } finally {
            FamilyRealtimeSync._uiState.update { it.copy(sseConnected = false) }
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
            // The identity check keeps this cycle from clearing a connection set by another cycle.
            if (FamilyRealtimeSync.activeConnection === conn) FamilyRealtimeSync.activeConnection = null
        }

        delay(backoff)
        backoff = (backoff * 2).coerceAtMost(25_000L)
    }
}
