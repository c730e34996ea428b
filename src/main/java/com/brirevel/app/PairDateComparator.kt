/*
 * Orders pairs by their LocalDate first element, ignoring the second element entirely.
 */
package com.brirevel.app

import java.time.LocalDate

internal class PairDateComparator : Comparator<Pair<LocalDate, *>> {
    override fun compare(a: Pair<LocalDate, *>, b: Pair<LocalDate, *>): Int {
        return compareValues(a.first, b.first)
    }
}
