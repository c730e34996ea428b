/*
 * Orders products by ascending expiry via compareValues, where null sorts first.
 */
package com.brirevel.app

import kotlin.comparisons.compareValues

class ExpiryComparator : Comparator<Product> { override fun compare(a: Product, b: Product) = compareValues(a.expiry, b.expiry) }
