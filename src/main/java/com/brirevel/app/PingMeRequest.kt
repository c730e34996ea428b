/*
 * Sends a GET to /v1/me through a ServerApi built from the config and returns the JSON reply.
 */
package com.brirevel.app

import org.json.JSONObject

internal class PingMeRequest(private val config: AiConnection) {
    suspend fun execute(): JSONObject {
        return ServerApi(config).request("/v1/me", "GET")
    }
}
