/*
 * Renders the expanded body of a stacked pantry entry: a header with the stack's distinct-date
 * count, one tappable card per expiry date, and a button that collapses the stack. Products are
 * grouped by expiry and ordered from earliest to latest, and each group's quantity, storage
 * places, urgency and highlight state are computed on every recomposition before being handed to
 * DeckBatchCard. Collapsing works by writing the caller-owned isExpanded state, so whoever holds
 * that state decides what happens next.
 */
package com.brirevel.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Animated body of the stacked product deck: its header, the cards grouped by expiry date,
// and the toggle that collapses the deck.
@Composable
fun AnimatedVisibilityScope.StackedProductDeckContent(
    stacked: PantryItem.Stacked,
    isExpanded: MutableState<Boolean>,
    onOpen: (Product) -> Unit,
    highlightProductId: String?,
    highlightProductIds: Set<String>,
    currentYear: Int,
    haptics: HapticActions,
    onDelete: (Product) -> Unit
) {
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp)
    ) {
        HorizontalDivider(color = Color(0xFFE2E8F0), thickness = 1.dp)
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "📖 유통기한별 목록 (${stacked.distinctDateCount}개 기한)",
                color = ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                "행을 탭하면 상세 보기",
                color = muted,
                fontSize = 10.5.sp
            )
        }
        Spacer(Modifier.height(8.dp))

        // groupBy keeps each product's original list order inside its group, and sortedBy then
        // orders the groups by ascending expiry. For example, products expiring in 3, 1 and 3 days
        // become two groups: the 1-day one first, then the two 3-day products.
        val sortedGroups = stacked.products.groupBy { it.expiry }.toList().sortedBy { (d, _) -> d }
        sortedGroups.forEachIndexed { index, (date, group) ->
            val isFirst = index == 0
            // Today comes from the system clock, so the count can shift between recompositions
            // across midnight; a past expiry yields a negative number.
            val daysLeftInGroup = ChronoUnit.DAYS.between(LocalDate.now(), date).toInt()
            val isExpiredGroup = daysLeftInGroup < 0
            // This range includes both ends, so 0 through 3 days left counts as soon. A group can
            // never be both expired and soon, because expired requires a value below 0.
            val isSoonGroup = daysLeftInGroup in 0..3
            // The group's card opens only this first product, which is its earliest entry in
            // stacked.products.
            val primaryInGroup = group.first()
            // Quantities are added across products sharing the date, so 2 and 3 show as 5.
            val totalQtyInGroup = group.sumOf { it.quantity }
            // Each product maps to an icon plus a storage label, and distinct() removes repeats.
            // Two fridge items and one freezer item therefore produce two labels joined by "/".
            val storageLabelsInGroup = group.map { p ->
                val icon = when (p.storage) {
                    Storage.FRIDGE -> "❄️"
                    Storage.FREEZER -> "🧊"
                    Storage.PANTRY -> "🥫"
                    Storage.OTHER -> "📦"
                }
                "$icon ${p.storage.label}"
            }.distinct().joinToString("/")

            // A group matches if any of its products equals the single highlighted id or is in the
            // id set.
            val hasHighlightInGroup = group.any { it.id == highlightProductId || it.id in highlightProductIds }

            // The highlight colour takes precedence over the first-group border colour, and any
            // other group gets the neutral border.
            Surface(
                onClick = { onOpen(primaryInGroup) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                shape = RoundedCornerShape(14.dp),
                color = if (hasHighlightInGroup) Color(0xFFEDFBF0) else Color(0xFFF8FAFC),
                border = BorderStroke(
                    1.dp,
                    if (hasHighlightInGroup) green else if (isFirst) Color(0xFFFED7AA) else Color(0xFFE2E8F0)
                )
            ) {
                DeckBatchCard(
                    isFirst = isFirst,
                    batchIndex = index,
                    batchExpiry = date,
                    currentYear = currentYear,
                    batchStorageLabels = storageLabelsInGroup,
                    batchQty = totalQtyInGroup,
                    expired = isExpiredGroup,
                    urgent = isSoonGroup,
                    haptics = haptics,
                    productList = group,
                    onDelete = onDelete,
                    days = daysLeftInGroup,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Tapping this button flips the shared isExpanded flag and does not check its current
        // value first.
        Surface(
            onClick = { isExpanded.value = !isExpanded.value },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = Color(0xFFF1F5F9)
        ) {
            Text(
                "📍 선반 접기",
                modifier = Modifier.padding(vertical = 8.dp),
                textAlign = TextAlign.Center,
                color = muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
