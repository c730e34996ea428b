/*
 * Supplies composable slot lambdas for picker screens: three identical close icons tinted with the
 * shared muted colour, and a row that offers to clear the subcategory choice. Each is a value, so
 * callers can pass it directly as a slot argument.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The content description gives screen readers a label. There is no click handler, so a wrapping
 * button must supply the action.
 */
internal val pickerCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "닫기",
        tint = muted
    )
}

/**
 * This only lays out the row; tapping and clearing the selection are left to whatever wraps it.
 */
internal val clearSubcategoryRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "↩️", fontSize = 15.sp)
        // The label tells the user that clearing falls back to automatic recommendation.
        Text(text = "세부 분류 선택 해제 (자동 추천 사용)", color = muted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * This is identical to pickerCloseIcon, so an edit to one icon must be repeated in all three.
 */
internal val secondPickerCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "닫기",
        tint = muted
    )
}

internal val thirdPickerCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "닫기",
        tint = muted
    )
}
