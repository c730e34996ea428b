/*
 * Stores the current account's family group in SharedPreferences and rebuilds it on read. The
 * preferences file name includes AccountSession.scope, so each account has its own copy, and
 * getFamily returns null without a profile or a stored id. saveFamily writes every field plus the
 * member list as a JSON array string, then schedules FamilySyncWorker; clear wipes both the scoped
 * and the unscoped file and cancels the worker.
 */
package com.brirevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object FamilySession {
    private const val PREFS = "family_session"
    /**
     * One file per account scope, e.g. family_session_ followed by the scope value.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS + "_" + AccountSession.scope(context), Context.MODE_PRIVATE)

    fun getFamily(context: Context): FamilyGroup? {
        if (AccountSession.profile(context) == null) return null
        val p = prefs(context)
        val id = p.getString("id", null) ?: return null
        // A missing members key gives an empty list; a member entry lacking any of the five keys
        // makes getString or getLong throw.
        val membersJson = JSONArray(p.getString("members", "[]") ?: "[]")
        val members = buildList {
            repeat(membersJson.length()) { i ->
                val m = membersJson.getJSONObject(i)
                add(FamilyMember(m.getString("userId"), m.getString("name"), m.getString("email"), m.getString("role"), m.getLong("joinedAt")))
            }
        }
        // Defaults when keys are absent: isOwner false, role MEMBER, empty invite code, and 0L for
        // the expiry, revision and creation times.
        return FamilyGroup(id, p.getString("name", "우리집 냉장고") ?: "", p.getBoolean("isOwner", false), p.getString("role", "MEMBER") ?: "", p.getString("inviteCode", "") ?: "", p.getLong("inviteExpiresAt", 0L), p.getLong("syncRevision", 0L), p.getLong("createdAt", 0L), members)
    }

    fun saveFamily(context: Context, family: FamilyGroup?) {
        val p = prefs(context)
        if (family == null) {
            // A null family clears every key in the scoped file, so the next getFamily returns
            // null.
            p.edit().clear().apply()
            return
        }
        val members = JSONArray().apply {
            family.members.forEach { member ->
                put(JSONObject().apply {
                    put("userId", member.userId)
                    put("name", member.name)
                    put("email", member.email)
                    put("role", member.role)
                    put("joinedAt", member.joinedAt)
                })
            }
        }
        // apply() writes to disk asynchronously, but the in-memory values are visible to getFamily
        // at once.
        p.edit()
            .putString("id", family.id)
            .putString("name", family.name)
            .putBoolean("isOwner", family.isOwner)
            .putString("role", family.role)
            .putString("inviteCode", family.inviteCode)
            .putLong("inviteExpiresAt", family.inviteExpiresAt)
            .putLong("syncRevision", family.syncRevision)
            .putLong("createdAt", family.createdAt)
            .putString("members", members.toString())
            .apply()
        
        // 가족 정보가 저장된 후에 동기화 워커 예약
        FamilySyncWorker.schedule(context)
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
        // Also clears the unscoped family_session file, besides the current account's scoped one.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        FamilySyncWorker.cancel(context)
    }
}
