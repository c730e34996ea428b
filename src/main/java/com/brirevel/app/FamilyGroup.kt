/*
 * One family group: members, caller's role, expiring invite code and sync revision, compared by
 * value.
 */
package com.brirevel.app

data class FamilyGroup(
    val id: String,
    val name: String,
    val isOwner: Boolean,
    val role: String,
    val inviteCode: String,
    val inviteExpiresAt: Long,
    val syncRevision: Long,
    val createdAt: Long,
    val members: List<FamilyMember>
)
