/*
 * Draws the pantry header without holding state: the caller keeps the current view mode as a
 * string, and each of the three segment buttons reports a click by passing its own fixed string to
 * onViewModeChange. A segment looks selected only when the viewMode passed back equals that same
 * string, so the strings compared and the strings emitted must stay identical. A top row holds the
 * account button, the count and a centered logo. A second row holds the segment group.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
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

// Top header of the pantry screen: the item count label and the view-mode segment buttons.
@Composable
fun PantryTopHeader(
    totalProductCount: Int,
    isAllSelected: Boolean,
    viewMode: String,
    onViewModeChange: (String) -> Unit,
    isCompactCover: Boolean,
    showSegEmoji: Boolean,
    hasNew: Boolean
) {
    // safeDrawingPadding comes first in the chain, so the fixed 8/10/4/3 dp padding is added
    // inside the system-bar and cutout insets rather than overlapping them.
    Column(
        modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(start = 8.dp, end = 10.dp, top = 4.dp, bottom = 3.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This row's three children each take weight 1f and split the width into equal
                // thirds, so the count stays in the left third and cannot push the logo off
                // center.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    AccountButton()
                    // The count colour is green only while isAllSelected is true. For example, 12
                    // products with everything selected gives a green "12개".
                    Text(
                        "${totalProductCount}개",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = if (isAllSelected) green else muted,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LogoBadge()
                }
                // An empty third matching the left one keeps the logo at the row's horizontal
                // center.
                Box(modifier = Modifier.weight(1f))
            }
            // The segment group has no weight, so it takes only the width of its segments and sits
            // at the start of the row.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(13.dp),
                    modifier = Modifier
                ) {
                    Row(
                        modifier = Modifier.padding(3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // If viewMode equals none of the three strings, every segment is
                        // transparent with no shadow.
                        val storageSelected = viewMode == "보관함"
                        // The selected storage segment uses white at 0.94 alpha, while the other
                        // two segments use opaque white.
                        Surface(
                            onClick = { onViewModeChange("보관함") },
                            shape = RoundedCornerShape(10.dp),
                            color = if (storageSelected) Color.White.copy(alpha = 0.94f) else Color.Transparent,
                            shadowElevation = if (storageSelected) 1.5.dp else 0.dp
                        ) {
                            // Compact cover narrows the segment: horizontal padding drops from 6
                            // to 5 dp and the label from 11.5 to 11 sp.
                            Row(
                                modifier = Modifier.padding(
                                    horizontal = if (isCompactCover) 5.dp else 6.dp,
                                    vertical = 4.dp
                                ),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                if (showSegEmoji) Text("📦", fontSize = 11.sp)
                                // With softWrap off and one line at most, the label never breaks
                                // when the segment is narrow.
                                Text(
                                    "보관함",
                                    color = if (storageSelected) ink else muted,
                                    fontSize = if (isCompactCover) 11.sp else 11.5.sp,
                                    fontWeight = if (storageSelected) FontWeight.Bold else FontWeight.Medium,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                        }
                        // The click emits this string and the highlight checks viewMode against
                        // it, so both must change together.
                        val selected = viewMode == "날짜별"
                        Surface(
                            onClick = { onViewModeChange("날짜별") },
                            shape = RoundedCornerShape(10.dp),
                            color = if (selected) Color.White else Color.Transparent,
                            shadowElevation = if (selected) 1.5.dp else 0.dp
                        ) {
                            // hasNew is passed only to this segment.
                            PantryDateSegment(
                                isCompactCover = isCompactCover,
                                showSegEmoji = showSegEmoji,
                                selected = selected,
                                hasNew = hasNew
                            )
                        }
                        val staples = viewMode == "상비템"
                        Surface(
                            onClick = { onViewModeChange("상비템") },
                            shape = RoundedCornerShape(10.dp),
                            color = if (staples) Color.White else Color.Transparent,
                            shadowElevation = if (staples) 1.5.dp else 0.dp
                        ) {
                            // This segment receives the selection result under the name isStaples
                            // instead of selected.
                            PantryStapleSegment(
                                isCompactCover = isCompactCover,
                                showSegEmoji = showSegEmoji,
                                isStaples = staples
                            )
                        }
                    }
                }
            }
        }

    }
}
