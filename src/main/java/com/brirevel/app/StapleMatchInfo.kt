/*
 * Pairs one staple with the pantry products that matched it, deriving stock presence, total
 * quantity and the fewest days left as of today.
 */
package com.brirevel.app

import java.time.LocalDate

data class StapleMatchInfo(
    val staple: StapleItem,
    val matchingProducts: List<Product>,
    val today: LocalDate = LocalDate.now()
) {
    val isInStock: Boolean get() = matchingProducts.isNotEmpty()
    val totalQuantity: Int get() = matchingProducts.sumOf { it.quantity }
    val nearestExpiryDays: Int? get() = matchingProducts.minOfOrNull { it.daysLeft(today) }
}
