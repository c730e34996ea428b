/*
 * Signs the user in to the app's server with a Google ID token, another provider's access token or
 * a reviewer code, then rebuilds local account, family and inventory state from the server's
 * replies. Each sign-in method builds a JSON body, posts it without authentication and passes the
 * reply to completeLogin. Under InventorySync.mutex, completeLogin stops realtime sync, clears
 * family data, activates the new account, loads the family and the inventory snapshot, and marks
 * the sync prefs as initialized. Linking, unlinking, profile refresh and renaming reuse the stored
 * connection to update the saved user. Sign-out and account deletion clear local sessions and the
 * Credential Manager state.
 */
package com.brirevel.app

import android.content.Context
import android.os.Build
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.ClearCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The context backs the Credential Manager, preferences and repositories, and is used to look up
 * an activity for the account picker.
 */
class GoogleAccountClient(internal val context: Context) {
    private val credentials = CredentialManager.create(context)

    /**
     * Gets a Google ID token bound to a fresh server nonce. It reads the auth config, fetches a
     * nonce, clears cached credential state and then shows the account picker. If googleEnabled is
     * false or missing, it throws the shown message before any UI appears. The returned object
     * holds only nonce and idToken, and callers add their own fields to it.
     */
    private suspend fun identity(config: AiConnection): JSONObject {
        val api = ServerApi(config)
        val auth = api.request("/v1/auth/config", authenticated = false)
        if (!auth.optBoolean("googleEnabled")) {
            throw IllegalStateException("구글 로그인 연결을 준비 중이에요. 잠시 후 다시 시도해 주세요.")
        }

        val challenge = api.request(
            path = "/v1/auth/challenge",
            method = "POST",
            body = JSONObject(),
            authenticated = false,
        )
        // getString throws JSONException when the challenge has no nonce, so the flow stops before
        // the picker is shown.
        val nonce = challenge.getString("nonce")

        // A failure to clear the stored credential state is ignored, so sign-in still goes on to
        // the picker.
        try {
            credentials.clearCredentialState(ClearCredentialStateRequest())
        } catch (_: ClearCredentialException) {
        }

        // The nonce is embedded in the returned ID token so the server can match it to its
        // challenge. With the authorized-accounts filter off, every Google account on the device
        // is offered, not only ones used before.
        val option =
            GetGoogleIdOption.Builder()
                .setServerClientId(auth.getString("googleClientId"))
                .setNonce(nonce)
                .setAutoSelectEnabled(false)
                .setFilterByAuthorizedAccounts(false)
                .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // An activity context is preferred for showing the picker UI; the plain context is the
        // fallback when findActivity returns null.
        val result =
            credentials.getCredential(
                context.findActivity() ?: context,
                request,
            )
        val credential = result.credential
        // Only a Google ID token credential is accepted; any other result ends with the shown
        // exception.
        if (credential !is CustomCredential ||
            credential.type !=
            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            throw IllegalStateException("구글 로그인 응답을 확인하지 못했어요. 다시 시도해 주세요.")
        }
        return JSONObject()
            .put("nonce", nonce)
            .put("idToken", GoogleIdTokenCredential.createFrom(credential.data).idToken)
    }

    /**
     * Turns a sign-in reply, which must contain user.id and token, into local state. A blank
     * stored endpoint is replaced by the built-in default. That endpoint plus the user id form the
     * owner scope for prefs and the repository. newConfig carries the new token, so the family and
     * inventory requests below are made as the new user.
     */
    private suspend fun completeLogin(
        config: AiConnection,
        result: JSONObject,
    ) {
        val endpoint =
            config.endpoint.ifBlank {
                "https://server.example/v1/analyze"
            }
        val user = result.getJSONObject("user")
        val userId = user.getString("id")
        val owner = AccountSession.scopeFor(endpoint, userId)
        val newConfig = config.copy(
            endpoint = endpoint,
            token = result.getString("token"),
            enabled = true,
        )

        // Holding the inventory mutex keeps other inventory sync work that takes it from running
        // during the switch. Realtime sync is stopped before family data is cleared, and the
        // account is activated before its sync prefs are opened.
        withContext(Dispatchers.IO) {
            InventorySync.mutex.withLock {
                FamilyRealtimeSync.stop()
                FamilySession.clear(context)
                AccountSession.activate(context, endpoint, result)
                val prefs = AccountSession.syncPrefs(context, owner)
                // Any failure here, including a member without userId, yields null. Null is saved
                // as no family and sends the inventory load to the personal path. Missing member
                // fields fall back to the shown name, an empty email, role MEMBER and joinedAt 0.
                val family = runCatching {
                    val familyResponse = ServerApi(newConfig)
                        .request("/v1/family")
                    if (familyResponse.isNull("family")) null else {
                        val group = familyResponse.getJSONObject("family")
                        val membersJson = group.optJSONArray(
                            "members",
                        ) ?: JSONArray()
                        val members = (
                            0 until membersJson.length()
                            ).map { index ->
                            val member = membersJson
                                .getJSONObject(index)
                            FamilyMember(
                                userId = member.getString("userId"),
                                name = member.optString(
                                    "name",
                                    "가족",
                                ),
                                email = member.optString(
                                    "email",
                                    "",
                                ),
                                role = member.optString(
                                    "role",
                                    "MEMBER",
                                ),
                                joinedAt = member.optLong("joinedAt"),
                            )
                        }
                        FamilyGroup(
                            id = group.getString("id"),
                            name = group.optString("name", "우리집 냉장고"),
                            isOwner = group.optBoolean("isOwner"),
                            role = group.optString("role", "MEMBER"),
                            inviteCode = group.optString("inviteCode", ""),
                            inviteExpiresAt = group.optLong("inviteExpiresAt"),
                            syncRevision = group.optLong("syncRevision"),
                            createdAt = group.optLong("createdAt"),
                            members = members,
                        )
                    }
                }.getOrNull()
                FamilySession.saveFamily(context, family)
                // With a saved family the snapshot comes from /v1/family/inventory; otherwise from
                // /v1/inventory.
                val inventoryPath = if (family == null)
                    "/v1/inventory"
                else
                    "/v1/family/inventory"
                // The inventory load is best-effort: a failure is swallowed, the repository keeps
                // its items and the initialized flags below are still written.
                runCatching {
                    val snapshot = ServerApi(newConfig).request(inventoryPath)
                    Repository(context, owner).use { repository ->
                        repository.replaceAll(
                            parseSnapshot(
                                snapshot,
                                repository.all(),
                            ).map {
                                // In personal mode, items with a blank ownerUserId are given the
                                // signed-in user's id; family items keep their owner as received.
                                if (family == null && it.ownerUserId.isBlank()) {
                                    it.copy(ownerUserId = userId)
                                } else it
                            },
                        )
                    }
                    // The revision is read after replaceAll, so a snapshot without it still
                    // replaces the items but leaves the old syncRevision.
                    prefs.edit()
                        .putLong("syncRevision", snapshot.getLong("revision"))
                        .commit()
                }
                // commit writes synchronously and returns false on failure; check turns that into
                // IllegalStateException, which fails the login.
                check(
                    prefs.edit()
                        .putBoolean("initialized", true)
                        .putBoolean("syncEnabled", true)
                        .commit(),
                )
            }
        }
        // Realtime sync and scheduling start only after the lock is released, and realtime sync
        // starts only when a family was saved.
        if (FamilySession.getFamily(context) != null) {
            FamilyRealtimeSync.start(context)
        }
        InventorySync.schedule(context)
    }

    /**
     * Adds the device name to the Google identity: manufacturer and model, trimmed and cut to 100
     * characters, plus the app version.
     */
    suspend fun signIn() {
        val config = AiConnection.read(context)
        val body = identity(config)
            .put(
                "deviceName",
                "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                    .take(100),
            )
            .put("appVersion", "1.0.4")
        val result = ServerApi(config).request(
            path = "/v1/auth/google",
            method = "POST",
            body = body,
            authenticated = false,
        )
        completeLogin(config, result)
    }

    /**
     * provider is uppercased and email lowercased with Locale.ROOT, so "abc" becomes "ABC"
     * whatever the device language is.
     */
    suspend fun signInWithSocial(
        provider: String,
        email: String,
        name: String,
        accessToken: String,
    ) {
        val config = AiConnection.read(context)
        val body = JSONObject()
            .put("provider", provider.uppercase(Locale.ROOT))
            .put("email", email.trim().lowercase(Locale.ROOT))
            .put("name", name.trim())
            .put("accessToken", accessToken)
            .put(
                "deviceName",
                "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                    .take(100),
            )
            .put("appVersion", "1.0.4")
        val result = ServerApi(config).request(
            path = "/v1/auth/social",
            method = "POST",
            body = body,
            authenticated = false,
        )
        completeLogin(config, result)
    }

    /**
     * Only the trimmed code identifies the reviewer; the rest of the reply is handled exactly like
     * the other sign-ins.
     */
    suspend fun signInAsReviewer(code: String) {
        val config = AiConnection.read(context)
        val body = JSONObject()
            .put("code", code.trim())
            .put(
                "deviceName",
                "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                    .take(100),
            )
            .put("appVersion", "1.0.4")
        val result = ServerApi(config).request(
            path = "/v1/auth/reviewer",
            method = "POST",
            body = body,
            authenticated = false,
        )
        completeLogin(config, result)
    }

    /**
     * Unlike sign-in, this request is authenticated with the current token. A positive mergedCount
     * triggers an inventory re-pull whose Result is ignored, and the count is returned. The stored
     * user is updated only when the reply has a user.
     */
    suspend fun linkSocial(
        provider: String,
        email: String = "",
        name: String = "",
        accessToken: String,
    ): Int {
        val config = AiConnection.read(context)
        val body = JSONObject()
            .put("provider", provider.uppercase(Locale.ROOT))
            .put("email", email.trim().lowercase(Locale.ROOT))
            .put("name", name.trim())
            .put("accessToken", accessToken)
        val response = ServerApi(config).request(
            path = "/v1/auth/link",
            method = "POST",
            body = body,
        )
        val mergedCount = response.optInt("mergedCount", 0)
        response.takeIf { it.has("user") }?.getJSONObject("user")
            ?.let { user ->
                AccountSession.saveUser(context, user)
            }
        if (mergedCount > 0) pullLatestInventory(config)
        return mergedCount
    }

    /**
     * Same flow as linkSocial, but the body is the Google identity with provider GOOGLE, so the
     * account picker is shown first.
     */
    suspend fun linkGoogle(): Int {
        val config = AiConnection.read(context)
        val body = identity(config).put("provider", "GOOGLE")
        val response = ServerApi(config).request(
            path = "/v1/auth/link",
            method = "POST",
            body = body,
        )
        val mergedCount = response.optInt("mergedCount", 0)
        response.takeIf { it.has("user") }?.getJSONObject("user")
            ?.let { user ->
                AccountSession.saveUser(context, user)
            }
        if (mergedCount > 0) pullLatestInventory(config)
        return mergedCount
    }

    /**
     * The provider is uppercased into the path; for example, "abc" becomes /v1/auth/link/ABC.
     */
    suspend fun unlinkSocial(provider: String) {
        val config = AiConnection.read(context)
        val response = ServerApi(config).request(
            path = "/v1/auth/link/${provider.uppercase(Locale.ROOT)}",
            method = "DELETE",
        )
        response.takeIf { it.has("user") }?.getJSONObject("user")
            ?.let { user ->
                AccountSession.saveUser(context, user)
            }
    }

    /**
     * A reply without user leaves the stored profile unchanged.
     */
    suspend fun refreshProfile() {
        val config = AiConnection.read(context)
        val api = ServerApi(config)
        val response = api.request("/v1/account")
        response.takeIf { it.has("user") }?.getJSONObject("user")?.let { u ->
            AccountSession.saveUser(context, u)
        }
    }

    /**
     * Uses the already active scope and saved family instead of a login reply. It merges the
     * snapshot with the offline queue through SnapshotMerger, whereas completeLogin uses
     * parseSnapshot. Errors are returned inside the Result instead of being thrown.
     */
    private suspend fun pullLatestInventory(
        config: AiConnection,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        InventorySync.mutex.withLock {
            val owner = AccountSession.scope(context)
            val family = FamilySession.getFamily(context)
            val path = if (family == null)
                "/v1/inventory"
            else
                "/v1/family/inventory"
            runCatching {
                val snapshot = ServerApi(config).request(path)
                Repository(context, owner).use { repository ->
                    repository.replaceAll(
                        SnapshotMerger.mergeWithOfflineQueue(
                            context,
                            owner,
                            snapshot,
                            repository.all(),
                        ),
                    )
                }

                AccountSession.syncPrefs(context, owner)
                    .edit()
                    .putLong("syncRevision", snapshot.getLong("revision"))
                    .commit()
            }
        }
    }
    
    /**
     * The server is updated first, so if the request throws, nothing local changes.
     */
    suspend fun updateName(newName: String) {
        val config = AiConnection.read(context)
        val body = JSONObject().put("name", newName.trim())
        ServerApi(config).request("/v1/account", method = "PATCH", body = body)
        AccountSession.updateName(context, newName.trim())
        // 가족 리스트의 본인 이름도 동기화 업데이트
        FamilySession.getFamily(context)?.let { group ->
            val myId = AccountSession.profile(context)?.id ?: ""
            val updatedMembers = group.members.map {
                if (it.userId == myId) it.copy(name = newName.trim()) else it
            }
            FamilySession.saveFamily(context, group.copy(members = updatedMembers))
        }
    }


    /**
     * Revocation is limited to 5 seconds, and a timeout counts as false. Local sessions and the
     * midnight sync are cleared under the mutex whatever the outcome, and the revocation result is
     * returned.
     */
    suspend fun signOut(): Boolean {
        val config = AiConnection.read(context)
        val revoked = withTimeoutOrNull(5_000) {
            revokeAccess(config)
        } ?: false
        withContext(Dispatchers.IO) {
            InventorySync.mutex.withLock {
                FamilyRealtimeSync.stop()
                FamilySession.clear(context)
                AccountSession.clear(context)
                InventorySync.cancelMidnightSync(context)
            }
        }
        try {
            credentials.clearCredentialState(ClearCredentialStateRequest())
        } catch (_: ClearCredentialException) {
        }
        return revoked
    }

    /**
     * For Google accounts, a fresh ID token is requested first, so the picker appears before
     * anything is deleted; other providers send an empty object. deleteAccountLocked runs on the
     * IO dispatcher and receives this client.
     */
    suspend fun deleteAccount() {
        val config = AiConnection.read(context)
        val reauthentication =
            if (AccountSession.profile(context)?.provider == "GOOGLE") {
                identity(config)
            } else JSONObject()
        withContext(Dispatchers.IO) {
            deleteAccountLocked(config, reauthentication, this@GoogleAccountClient)
        }
        try {
            credentials.clearCredentialState(ClearCredentialStateRequest())
        } catch (_: ClearCredentialException) {
        }
    }
}
