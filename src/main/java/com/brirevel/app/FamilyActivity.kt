package com.brirevel.app

/**
 * Immutable record of a user's action on a named product, timestamped.
 */
data class FamilyActivity(
    val id: Long,
    val userId: String,
    val userName: String,
    val action: String,
    val productName: String,
    val createdAt: Long
)
