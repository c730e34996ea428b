package com.brirevel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pieces of the compact pantry header (PantryCompactHeader.kt): account mark, logo and the 날짜별 /
// 상비템 segment labels, drawn like its inline 보관함 segment.

/**
 * The signed-in account's initial in a green circle, or the account outline when signed out.
 */
@Composable
fun AccountButton() {
    val context = LocalContext.current
    val profile = remember { AccountSession.profile(context) }
    val initial = profile?.name?.trim()?.firstOrNull()?.toString()
    if (initial != null) {
        Box(Modifier.size(26.dp).background(green, CircleShape), contentAlignment = Alignment.Center) {
            Text(initial, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    } else {
        Icon(Icons.Outlined.AccountCircle, contentDescription = "계정", modifier = Modifier.size(26.dp), tint = muted)
    }
}

@Composable
fun LogoBadge() {
    Text("기한톡", color = green, fontSize = 15.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.3).sp)
}

@Composable
fun PantryDateSegment(isCompactCover: Boolean, showSegEmoji: Boolean, selected: Boolean, hasNew: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SegmentLabel("📅", "날짜별", isCompactCover, showSegEmoji, selected)
        // hasNew adds the new-item dot, as the other header's " •" mark does.
        if (hasNew) Box(Modifier.padding(end = 5.dp).size(5.dp).background(coral, CircleShape))
    }
}

@Composable
fun PantryStapleSegment(isCompactCover: Boolean, showSegEmoji: Boolean, isStaples: Boolean) {
    SegmentLabel("🧂", "상비템", isCompactCover, showSegEmoji, isStaples)
}

@Composable
private fun SegmentLabel(emoji: String, label: String, isCompactCover: Boolean, showSegEmoji: Boolean, selected: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = if (isCompactCover) 5.dp else 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        if (showSegEmoji) Text(emoji, fontSize = 11.sp)
        Text(
            label,
            color = if (selected) ink else muted,
            fontSize = if (isCompactCover) 11.sp else 11.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            softWrap = false,
            maxLines = 1
        )
    }
}
