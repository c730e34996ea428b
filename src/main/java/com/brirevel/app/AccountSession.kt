/*
 * Keeps the signed-in account's session in private shared preferences and mirrors its expired
 * state in a flow. activate stores the token, app settings and profile fields, along with a
 * per-account scope made by hashing the endpoint and user id. That scope names the account's sync
 * preferences file and database. profile reads the stored fields back, while isSessionExpired,
 * markSessionExpired and updateExpiresAt keep the stored flag and the flow in step. clear drops
 * the account and returns everything to the guest scope.
 */
package com.brirevel.app

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AccountSession {
    /**
     * Several methods write this flow directly, and isSessionExpired recomputes it from the stored
     * flag and deadline.
     */
    private val _sessionExpiredFlow = MutableStateFlow(false)
    val sessionExpiredFlow: StateFlow<Boolean> = _sessionExpiredFlow.asStateFlow()

    private const val GUEST = "guest"
    /**
     * Matches the 64 lowercase hex characters that scopeFor produces.
     */
    private const val SHA256_SCOPE = "[a-f0-9]{64}"

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("account_session", Context.MODE_PRIVATE)

    /**
     * Returns null when no id is stored, so callers can treat null as signed out.
     */
    fun profile(context: Context): AccountProfile? {
        val prefs = preferences(context)
        val id = prefs.getString("id", "").orEmpty()
        if (id.isEmpty()) return null
        
        val email = prefs.getString("email", "").orEmpty()
        // Local device accounts are not kept as a session: clear them and report no profile
        if (email.endsWith("@family.local") || 
            email.endsWith("@local.device") || 
            id.startsWith("profile_") || 
            id.startsWith("local_")) {
            clear(context)
            return null
        }

        // A missing or blank provider falls back to GOOGLE.
        val provider = prefs.getString("provider", "GOOGLE").orEmpty().ifBlank { "GOOGLE" }

        // Linked providers are stored as a JSON array; unreadable data yields an empty list
        val jsonString = prefs.getString("linked_providers", "[]").orEmpty()
        // Any failure, such as malformed JSON or an element that is not an object, discards the
        // whole list rather than only the bad entry.
        val parsedList = kotlin.runCatching {
            val arr = JSONArray(jsonString)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    add(
                        LinkedSocialAccount(
                            provider = obj.optString("provider", "GOOGLE"),
                            email = obj.optString("email", ""),
                            name = obj.optString("name", ""),
                            linkedAt = obj.optLong("linkedAt", 0L)
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }

        return AccountProfile(
            id = id,
            name = prefs.getString("name", "").orEmpty(),
            email = email,
            expiresAt = prefs.getLong("expiresAt", 0),
            provider = provider,
            linkedProviders = parsedList
        )
    }

    /**
     * A missing or blank scope counts as guest.
     */
    fun scope(context: Context): String =
        preferences(context).getString("scope", GUEST).orEmpty().ifBlank { GUEST }

    /**
     * Trailing slashes are trimmed, so an endpoint ending in '/' hashes the same as one without
     * it. Each digest byte becomes two lowercase hex digits, giving a 64-character scope.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun scopeFor(endpoint: String, id: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("${endpoint.trimEnd('/')}\n$id".toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun syncPrefs(context: Context, scope: String = scope(context)): SharedPreferences =
        context.getSharedPreferences("account_sync_$scope", Context.MODE_PRIVATE)

    /**
     * Guest maps to expiry.db. Any other scope must match the hex pattern or require throws
     * IllegalArgumentException, so only hex digits reach the account file name.
     */
    fun databaseName(scope: String): String {
        require(scope == GUEST || scope.matches(Regex(SHA256_SCOPE)))
        return "expiry.db".takeIf { scope == GUEST } ?: "account_$scope.db"
    }

    /**
     * The user id is read and hashed before anything is written. Credentials are then saved under
     * that scope, followed by settings and then the profile.
     */
    fun activate(context: Context, endpoint: String, result: JSONObject) {
        val user = result.getJSONObject("user")
        val id = user.getString("id")
        val scope = scopeFor(endpoint, id)
        DeviceCredentials(context).save(result.getString("token"), scope)
        // commit writes synchronously and returns false on failure, and check then throws
        // IllegalStateException, which stops the remaining steps.
        check(
            context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit()
                .putString("aiEndpoint", endpoint)
                .remove("aiToken")
                .putBoolean("syncEnabled", true)
                .putBoolean("aiEnabled", true)
                .commit()
        )

        val provider = user.optString("provider", "GOOGLE").ifBlank { "GOOGLE" }
        // An absent linkedProviders array is stored as an empty array, which profile reads back as
        // an empty list.
        val linkedArr = user.optJSONArray("linkedProviders") ?: JSONArray()

        check(
            preferences(context)
                .edit()
                .putString("id", user.getString("id"))
                .putString("name", user.getString("name"))
                .putString("email", user.getString("email"))
                .putString("provider", provider)
                .putString("linked_providers", linkedArr.toString())
                .putString("scope", scope)
                .putLong("expiresAt", result.getLong("expiresAt"))
                .putBoolean("session_expired", false)
                .commit()
        )
        // Enables sync in the account's own scoped preferences file; this commit result is not
        // checked.
        syncPrefs(context, scope)
            .edit()
            .putBoolean("syncEnabled", true)
            .commit()
        // A fresh login always resets the expired state.
        _sessionExpiredFlow.value = false
        MenuUsageTracker.flushAsync(context)
        ExpiryWidgetUpdater.requestUpdate(context)
    }

    fun isSessionExpired(context: Context): Boolean {
        val p = preferences(context)
        val id = p.getString("id", "")
        // With no account signed in, the session is never reported as expired.
        if (id.isNullOrBlank()) {
            _sessionExpiredFlow.value = false
            return false
        }
        val isFlag = p.getBoolean("session_expired", false)
        val expiresAt = p.getLong("expiresAt", 0)
        // An expiresAt of 0 means no deadline. For example, with expiresAt 1000 and the current
        // time 1000, the session counts as timed out.
        val isTimeout = expiresAt > 0 && System.currentTimeMillis() >= expiresAt
        val expired = isFlag || isTimeout
        _sessionExpiredFlow.value = expired
        return expired
    }

    fun markSessionExpired(context: Context, expired: Boolean) {
        // apply writes in the background, but the flow changes immediately.
        preferences(context).edit().putBoolean("session_expired", expired).apply()
        _sessionExpiredFlow.value = expired
    }

    fun updateExpiresAt(context: Context, expiresAt: Long) {
        val e = preferences(context).edit().putBoolean("session_expired", false)
        // A non-positive value keeps the stored deadline and only clears the expired flag.
        if (expiresAt > 0) e.putLong("expiresAt", expiresAt)
        e.apply()
        _sessionExpiredFlow.value = false
    }

    @Throws(JSONException::class)
    fun saveUser(context: Context, userObj: JSONObject) {
        val p = preferences(context).edit()
        if (userObj.has("name")) p.putString("name", userObj.getString("name"))
        if (userObj.has("email")) p.putString("email", userObj.getString("email"))
        if (userObj.has("provider")) p.putString("provider", userObj.getString("provider"))
        if (userObj.has("linkedProviders")) {
            val arr = userObj.optJSONArray("linkedProviders") ?: JSONArray()
            p.putString("linked_providers", arr.toString())
        }
        p.apply()
    }

    fun updateName(context: Context, newName: String) {
        preferences(context).edit().putString("name", newName.trim()).apply()
    }

    /**
     * Empties the token, turns off AI and sync, and wipes the session preferences so later scope
     * lookups resolve to guest.
     */
    fun clear(context: Context) {
        DeviceCredentials(context).save("")
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("aiEnabled", false)
            .putBoolean("syncEnabled", false)
            .commit()
        // An editor applies clear before its puts regardless of call order, so the guest scope
        // survives the wipe.
        check(preferences(context).edit().clear().putString("scope", GUEST).commit())
        _sessionExpiredFlow.value = false
        // Empty the guest database; failures are ignored.
        runCatching { Repository(context, GUEST).use { it.replaceAll(emptyList()) } }
        ExpiryWidgetUpdater.requestUpdate(context)
    }
}
