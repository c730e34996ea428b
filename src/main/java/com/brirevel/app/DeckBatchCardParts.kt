/*
 * Provides small parts of a batch row: a one-based number badge, a days-left label, the remove
 * icon, a delete helper and a collapse helper. Colors follow one rule in the label and icon:
 * expired takes priority over urgent, and urgent only affects the label. deleteProducts buzzes
 * once and then passes each product to the given callback, leaving the actual removal to the
 * caller.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller supplies the circle and its color, and this only draws the number, so batch index 0
 * reads "1" and index 2 reads "3".
 */
@Composable
internal fun indexBadge(
    index: Int,
) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = (index + 1).toString(),
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            color = Color.White,
        )
    }
}

@Composable
internal fun batchDaysLabel(
    batchDays: Int,
    batchExpired: Boolean,
    batchUrgent: Boolean,
) {
    // The text comes from formatSmartDaysLeft. When both flags are true the expired coral wins,
    // and slate is used only when neither flag is set.
    Text(
        text = formatSmartDaysLeft(batchDays),
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
        color =
            if (batchExpired) {
                coral
            } else if (batchUrgent) {
                Color(0xFFEA580C)
            } else {
                Color(0xFF334155)
            },
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

internal fun deleteProducts(
    haptics: HapticActions,
    productList: List<Product>,
    onDelete: (Product) -> Unit,
) {
    // The haptic fires once per call, before any deletion, and still fires when the list is empty.
    haptics.delete()
    // onDelete runs once for each product, in list order.
    productList.forEach(onDelete)
}

@Composable
internal fun clearIcon(
    batchExpired: Boolean,
) {
    Box(contentAlignment = Alignment.Center) {
        // The tint depends on expired only, so an urgent batch shows the same muted icon as a
        // normal one.
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = "보관함에서 정리",
            modifier = Modifier.size(15.dp),
            tint = if (batchExpired) coral else muted,
        )
    }
}

private fun collapseDeck(isExpanded: MutableState<Boolean>) {
    // Collapsing a deck that is already collapsed changes nothing.
    isExpanded.value = false
}
