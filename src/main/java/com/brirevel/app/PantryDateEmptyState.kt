/*
 * Renders an empty-state card for a lazy list: a full-width white surface with rounded corners and
 * a thin border, holding a centered column with an emoji, a bold heading and a smaller hint line.
 * As a LazyItemScope lambda, it is passed to a lazy list's item call rather than called on its
 * own.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.foundation.layout.Spacer

// List item shown when nothing has been registered yet.
internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = 10.dp,
            ),
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        border = BorderStroke(
            width = 1.dp,
            color = Color(0xFFE6E7E3),
        ),
    ) {
        // The 32dp inner padding keeps the content clear of the rounded border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "📅",
                fontSize = 42.sp,
            )
            // The spacer separates the emoji from the heading; the hint line gets its gap from its
            // own top padding instead.
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "등록된 내역이 없어요",
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The muted colour and 12sp size set the hint below the bold ink-coloured heading; it
            // says items will be grouped by registration date.
            Text(
                text = "제품을 등록하면 등록 날짜별로 묶어 보여드려요.",
                modifier = Modifier
                    .padding(
                        top = 4.dp,
                    ),
                color = muted,
                fontSize = 12.sp,
            )
        }
    }
}
