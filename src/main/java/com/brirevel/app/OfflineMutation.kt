package com.brirevel.app

import java.util.UUID

// A mutation queued while offline; `type` tells which kind of change it carries.
data class OfflineMutation(
    val id: String = UUID.randomUUID().toString(),
    val type: MutationType,
    val productId: String,
    val productJson: String? = null,
    val status: ItemStatus? = null,
    // When the mutation was queued.
    val timestamp: Long = System.currentTimeMillis()
)
