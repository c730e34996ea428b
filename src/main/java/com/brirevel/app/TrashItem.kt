/*
 * Wraps a deleted product with its deletion time and reason, judging expiry against the deletion
 * day in the device's default time zone.
 */
package com.brirevel.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

data class TrashItem(
    val product: Product,
    val deletedAt: Long = System.currentTimeMillis(),
    val reason: String = "직접 삭제"
) {
    private fun deletedLocalDate(): LocalDate =
        Instant.ofEpochMilli(deletedAt).atZone(ZoneId.systemDefault()).toLocalDate()

    val isExpiredWhenDeleted get() = product.expiry.isBefore(deletedLocalDate())
    /**
     * Negative if expired at deletion: expiry on the 3rd, deleted on the 5th gives -2.
     */
    fun daysRemainingWhenDeleted(): Long =
        ChronoUnit.DAYS.between(deletedLocalDate(), product.expiry)
}
