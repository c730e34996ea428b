/*
 * Wraps the server's family-group endpoints and keeps the device's cached family and shared-fridge
 * sync in step with them. Each suspend function reads the connection config, calls ServerApi on
 * the IO dispatcher, and for group responses turns the JSON into a FamilyGroup through parseFamily
 * before storing it with FamilySession. Creating or joining first pushes personal inventory. It
 * then saves the group, resets the stored sync revision, pulls the latest fridge, starts realtime
 * sync and uploads local photos, in that order. Leaving reverses this by stopping sync, clearing
 * the cache and restoring the account inventory.
 */
package com.brirevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 가족 그룹(초대 코드로 함께 쓰는 냉장고) API 클라이언트.
 * 서버 `/v1/family` 엔드포인트를 호출하며, 로컬에
 * 마지막으로 조회한 가족 정보를 캐시한다.
 *
 * UI 스레드에서 직접 호출하지 않도록 suspend 함수로 제공한다(IO 스레드 전환).
 * 인증/AI 미연결 등 사전조건을 여기서 방어한다.
 */
class FamilyClient(private val context: Context) {

    /**
     * Returns null when there is no response or "family" is JSON null. Missing optional fields
     * fall back to defaults, but a missing group "id" or member "userId" makes getString throw.
     */
    private fun parseFamily(obj: JSONObject?): FamilyGroup? {
        if (obj == null || obj.isNull("family")) return null
        val f = obj.getJSONObject("family")
        // An absent members array gives a group with an empty member list instead of an error.
        val membersArr = f.optJSONArray("members") ?: JSONArray()
        val members = mutableListOf<FamilyMember>()
        for (i in 0 until membersArr.length()) {
            val m = membersArr.getJSONObject(i)
            members.add(
                FamilyMember(
                    userId = m.getString("userId"),
                    name = m.optString("name", "가족"),
                    email = m.optString("email", ""),
                    role = m.optString("role", "MEMBER"),
                    joinedAt = m.optLong("joinedAt", 0L),
                )
            )
        }
        return FamilyGroup(
            id = f.getString("id"),
            name = f.optString("name", "우리집 냉장고"),
            isOwner = f.optBoolean("isOwner", false),
            role = f.optString("role", "MEMBER"),
            inviteCode = f.optString("inviteCode", ""),
            inviteExpiresAt = f.optLong("inviteExpiresAt", 0L),
            syncRevision = f.optLong("syncRevision", 0L),
            createdAt = f.optLong("createdAt", 0L),
            members = members,
        )
    }

    /** 내 가족 그룹을 서버에서 조회해 캐시하고 반환한다(없으면 null). */
    suspend fun fetchMyFamily(): FamilyGroup? = withContext(Dispatchers.IO) {
        val config = AiConnection.read(context)
        // Without a ready connection or a logged-in profile, the cached family is cleared so no
        // stale group remains, and null is returned.
        if (!config.ready || AccountSession.profile(context) == null) {
            FamilySession.clear(context)
            return@withContext null
        }
        try {
            val res = ServerApi(config).request("/v1/family")
            val family = parseFamily(res)
            // The previous cache is read before saving, because reading it afterwards would always
            // match the new value and skip the pull.
            val previous = FamilySession.getFamily(context)
            FamilySession.saveFamily(context, family)
            // 가족 그룹이 새로 생겼거나 변경된 경우 서버 최신 냉장고를 내려받는다.
            if (family != null && (previous == null || previous.id != family.id || previous.syncRevision != family.syncRevision)) {
                // For example, a cached revision of 5 against a server revision of 6 triggers a
                // pull, while the same id and revision download nothing.
                FamilyRealtimeSync.pullLatest(context)
            }
            family
        } catch (_: Exception) {
            FamilySession.getFamily(context)
        }
    }

    /** 새 가족 그룹을 만들어 초대 코드를 발급받고 로컬에 캐시한다. */
    suspend fun createFamily(name: String): FamilyGroup? = withContext(Dispatchers.IO) {
        val config = AiConnection.read(context)
        if (!config.ready || AccountSession.profile(context) == null) {
            throw IllegalStateException("Google, 네이버 또는 카카오 계정으로 먼저 로그인해 주세요.")
        }
        // Personal items are pushed to the server before the request, while the device still holds
        // them as personal inventory.
        InventorySync.pushPersonalBeforeFamilyJoin(context)
        // A blank or whitespace-only name is sent as "우리집 냉장고", and other names are trimmed.
        val res = ServerApi(config).request(
            "/v1/family/create",
            "POST",
            JSONObject().put("name", name.trim().ifBlank { "우리집 냉장고" }),
        )
        val family = parseFamily(res) ?: throw IllegalStateException("가족 생성에 실패했습니다.")
        FamilySession.saveFamily(context, family)
        // commit() writes synchronously, so the revision of -1 is stored before pullLatest runs.
        AccountSession.syncPrefs(context).edit().putLong("syncRevision", -1L).commit()
        // 서버에 있는 가족 냉장고 정본을 내려받는다.
        FamilyRealtimeSync.pullLatest(context)
        FamilyRealtimeSync.start(context)
        // A failed photo upload is swallowed so the created family is still returned.
        runCatching { FamilyMediaSync.uploadAllLocalPhotos(context) }
        family
    }

    /** 초대 코드로 기존 가족 그룹에 합류한다. */
    suspend fun joinFamily(inviteCode: String): FamilyGroup? = withContext(Dispatchers.IO) {
        val config = AiConnection.read(context)
        if (!config.ready || AccountSession.profile(context) == null) {
            throw IllegalStateException("Google, 네이버 또는 카카오 계정으로 먼저 로그인해 주세요.")
        }
        InventorySync.pushPersonalBeforeFamilyJoin(context)
        // The code is normalised before sending, so " ab-12 cd " becomes "AB12CD".
        val cleanCode = inviteCode.trim().uppercase().replace(Regex("[^A-Z0-9]"), "")
        val res = ServerApi(config).request(
            "/v1/family/join",
            "POST",
            JSONObject().put("code", cleanCode),
        )
        val family = parseFamily(res) ?: throw IllegalStateException("가족 참여에 실패했습니다.")
        FamilySession.saveFamily(context, family)
        AccountSession.syncPrefs(context).edit().putLong("syncRevision", -1L).commit()
        // 합류자는 서버의 가족 냉장고 정본을 내려받는다.
        FamilyRealtimeSync.pullLatest(context)
        FamilyRealtimeSync.start(context)
        runCatching { FamilyMediaSync.uploadAllLocalPhotos(context) }
        family
    }

    /** 초대 코드 재생성. 새 코드를 반환한다. */
    suspend fun regenerateInviteCode(): String = withContext(Dispatchers.IO) {
        val config = AiConnection.read(context)
        val res = ServerApi(config).request(
            "/v1/family/invite-code",
            "POST",
            JSONObject(),
        )
        // getString throws if the response has no inviteCode, leaving the cache untouched.
        // Otherwise the cache is updated only when a family is already cached, and a missing
        // expiresAt is stored as 0.
        val newCode = res.getString("inviteCode")
        FamilySession.getFamily(context)?.let { current ->
            FamilySession.saveFamily(
                context,
                current.copy(
                    inviteCode = newCode,
                    inviteExpiresAt = res.optLong("expiresAt", 0L),
                ),
            )
        }
        newCode
    }

    /** 가족 그룹 탈퇴. 캐시를 비우고 계정 냉장고를 복원하며, 복원에 실패하면 본인 소유 항목만 남긴다. */
    suspend fun leaveFamily(): Boolean = withContext(Dispatchers.IO) {
        val config = AiConnection.read(context)
        val res = ServerApi(config).request("/v1/family/leave", "DELETE")
        // A missing or false "ok" changes nothing locally and returns false.
        val ok = res.optBoolean("ok", false)
        if (ok) {
            FamilyRealtimeSync.stop()
            FamilySession.clear(context)
            val scope = AccountSession.scope(context)
            val userId = AccountSession.profile(context)?.id.orEmpty()
            // Pending offline mutations for the current scope are dropped before the account
            // inventory is restored.
            OfflineMutationQueue.clear(context, scope)
            val restored = runCatching { AccountInventory.restore(context) }.isSuccess
            // If restore throws and a user id exists, only items whose ownerUserId matches that id
            // are kept. With a blank id, nothing is filtered.
            if (!restored && userId.isNotBlank()) {
                Repository(context, scope).use { repo ->
                    repo.replaceAll(repo.all().filter { it.ownerUserId == userId })
                }
            }
            // Inventory listeners are notified on the Main dispatcher.
            withContext(Dispatchers.Main) { FamilyRealtimeSync.notifyInventoryUpdated() }
        }
        ok
    }

    /**
     * Returns an empty list when not ready, not logged in, or on any failure, so callers cannot
     * tell "no activities" apart from an error.
     */
    suspend fun fetchActivities(): List<FamilyActivity> = withContext(Dispatchers.IO) {
        val config = AiConnection.read(context)
        if (!config.ready || AccountSession.profile(context) == null) return@withContext emptyList()
        try {
            val res = ServerApi(config).request("/v1/family/activities")
            // A missing activities array yields an empty list, and each missing field takes a
            // default, such as "가족" for userName.
            val arr = res.optJSONArray("activities") ?: JSONArray()
            val list = mutableListOf<FamilyActivity>()
            for (i in 0 until arr.length()) {
                val a = arr.getJSONObject(i)
                list.add(
                    FamilyActivity(
                        id = a.optLong("id", 0L),
                        userId = a.optString("userId", ""),
                        userName = a.optString("userName", "가족"),
                        action = a.optString("action", ""),
                        productName = a.optString("productName", ""),
                        createdAt = a.optLong("createdAt", 0L),
                    )
                )
            }
            list
        } catch (_: Exception) {
            emptyList()
        }
    }
}
