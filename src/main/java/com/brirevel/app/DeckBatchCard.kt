/*
 * Renders one row of a batch list: a circular index badge, the batch's expiry date with its
 * storage labels and quantity, a rank caption, a days-remaining pill and a delete button. The
 * flags passed in decide the colors. isFirst tints the badge and caption amber, while expired and
 * urgent pick the pill and button colors. The two date formatters are private top-level values, so
 * they are built once and shared by every call. A tap on the button hands haptics, the batch's
 * product list and onDelete to deleteProducts.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Pattern with month and day only, used when the expiry falls in currentYear.
 */
private val FMT_DECK_MONTH_DAY = DateTimeFormatter.ofPattern("M월 d일")

/**
 * Pattern that adds the four-digit year, used when the expiry year differs from currentYear.
 */
private val FMT_DECK_FULL_YEAR = DateTimeFormatter.ofPattern("yyyy년 M월 d일")

@Composable
internal fun DeckBatchCard(
    isFirst: Boolean,
    batchIndex: Int,
    batchExpiry: LocalDate,
    currentYear: Int,
    batchStorageLabels: String,
    batchQty: Int,
    expired: Boolean,
    urgent: Boolean,
    haptics: HapticActions,
    productList: List<Product>,
    onDelete: (Product) -> Unit,
    days: Int,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // weight(1f) gives the badge, date and caption group all the width the right-hand group
        // leaves over, so long labels take up that space instead of pushing the pill and button
        // off the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The badge is 22dp and amber for the first batch, grey for every other batch.
            Surface(
                    modifier = Modifier.size(22.dp),
                    shape = CircleShape,
                    color = if (isFirst) Color(0xFFF59E0B) else Color(0xFF94A3B8)
                ) {
                indexBadge(batchIndex)
            }

            Column(
                horizontalAlignment = Alignment.Start
            ){

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // The year is only shown when it differs from the current one
                    val isForeignYear = batchExpiry.year != currentYear
                    Text(
                        if (isForeignYear) batchExpiry.format(FMT_DECK_FULL_YEAR)
                        else batchExpiry.format(FMT_DECK_MONTH_DAY),
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.5.sp,
                        color = ink
                    )

                    // Storage labels come in as one prepared string, and the quantity is appended
                    // after a middle dot.
                    Text(
                        "$batchStorageLabels · ${batchQty}개",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = green,
                    )
                }

                // The caption text follows batchIndex: 0 and 1 each get their own text, and every
                // other value, including negatives, falls to the else branch. Its color follows
                // isFirst instead, so the two are set independently by the caller.
                Text(
                    when (batchIndex) {
                        0 -> "🥇 가장 먼저 먹을 것"
                        1 -> "🥈 2차 여유 보관"
                        else -> "🥉 장기 보관"
                    },
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isFirst) Color(0xFFD97706) else muted,
                )
            }
        }

        // This group keeps its natural width and sits at the far right because of the outer row's
        // SpaceBetween.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // When expired and urgent are both true, expired wins, and batchDaysLabel receives
            // both flags.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = if (expired) Color(0xFFFEE2E2) else if (urgent) Color(0xFFFFEDD5) else Color(0xFFE2E8F0)
            ) { batchDaysLabel(days, expired, urgent) }

            // A tap passes the whole productList and onDelete to deleteProducts. Background and
            // border depend on expired only, so urgent batches look the same as normal ones here.
            Surface(
                    onClick = { deleteProducts(haptics, productList, onDelete) },
                    modifier = Modifier.size(28.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (expired) Color(0xFFFDF0ED) else Color(0xFFF5F6F4),
                    border = BorderStroke(
                        0.8.dp, if (expired) coral.copy(alpha=0.35f) else Color(0xFFD7E2DC),
                    )
                ) { clearIcon(expired) }
        }
    }
}
