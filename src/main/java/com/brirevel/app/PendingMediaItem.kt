/*
 * Records one media entry's product, slot, file size, uploader and creation time.
 */
package com.brirevel.app

data class PendingMediaItem(
    val productId: String,
    val slot: String,
    val fileSize: Long,
    val uploaderUserId: String,
    val createdAt: Long
)
