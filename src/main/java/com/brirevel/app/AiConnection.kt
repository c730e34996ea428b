/*
 * Builds the AI connection settings from the "settings" preferences and the stored device
 * credentials. read removes any "aiToken" preference entry and takes the token only from
 * DeviceCredentials. It does so only when the credential binding matches the account scope; a
 * guest with a blank binding also counts as a match.
 */
package com.brirevel.app

import android.content.Context

data class AiConnection(
    val endpoint: String,
    val token: String,
    val enabled: Boolean,
) {
    /**
     * Token length 24 to 256 inclusive: a 23-character or blank token is not ready.
     */
    val ready: Boolean get() = validAnalysisEndpoint(endpoint) && token.length in 24..256

    companion object {
        fun read(context: Context): AiConnection {
            val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            if (preferences.contains("aiToken")) preferences.edit().remove("aiToken").apply()
            val credentials = DeviceCredentials(context)
            val scope = AccountSession.scope(context)
            val sameBinding = credentials.binding() == scope ||
                (scope == "guest" && credentials.binding().isBlank())
            // Used when the stored endpoint is missing or blank.
            val defaultEndpoint = normalizeEndpoint(context.getString(R.string.default_server_endpoint))
            return AiConnection(
                endpoint = preferences.getString("aiEndpoint", "").orEmpty()
                    .takeIf { it.isNotBlank() }?.let(::normalizeEndpoint) ?: defaultEndpoint,
                token = if (sameBinding) credentials.read() else "",
                enabled = preferences.getBoolean("aiEnabled", false),
            )
        }
    }
}
