/*
 * Sends a support inquiry as a JSON POST to the support message endpoint, filling a blank name or
 * email from the signed-in profile.
 */
package com.brirevel.app

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject

object SupportClient {
    suspend fun sendInquiry(
        context: Context,
        category: String,
        name: String,
        email: String,
        content: String
    ) {
        val app = context.applicationContext
        val profile = AccountSession.profile(app)
        val androidId = try {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }
        val body = JSONObject().apply {
            put("name", name.trim().ifBlank { profile?.name ?: "사용자" })
            put("email", email.trim().ifBlank { profile?.email ?: "" })
            // Prefers the DeviceCredentials binding, then ANDROID_ID, then the literal unknown; a
            // failed ANDROID_ID lookup counts as null.
            put("deviceId", DeviceCredentials(app).binding().ifBlank { androidId ?: "unknown" })
            put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("category", category)
            put("content", content.trim())
            // userId is sent only when a profile exists.
            if (profile != null) put("userId", profile.id)
        }
        ServerApi(AiConnection.read(app)).request(
            "/v1/support/message",
            "POST",
            body,
            false
        )
    }
}
