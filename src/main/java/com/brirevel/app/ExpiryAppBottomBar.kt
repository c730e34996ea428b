/*
 * Draws the main screen's bottom tab bar and its batch-add button, which share one hoisted tab
 * index. The bar writes that index when an item is tapped, and the button reads it, together with
 * the pantry view mode, to decide whether to appear. The button never sets its flag itself. It
 * passes a lambda to requireLogin, which decides whether batchAdding becomes true. The caller must
 * pass the same state objects to both functions so they agree on the current tab.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom navigation bar and extended floating action button of the main screen.

@Composable
internal fun ExpiryAppBottomBar(tab: MutableIntState, haptics: HapticActions) {
    // The result only picks between the capped width and the full-width modifier for the bar
    // below.
    val isExpandedNav = rememberIsExpandedScreen()
    // The Surface draws the white background, grey border and shadow across the full width. The
    // inner bar has zero tonal elevation and a white container, so it adds no tint of its own.
    Surface(
        color = Color.White,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, Color(0xFFE6E7E3)),
    ) {
        // The Box keeps the surface full width while centring the bar when it is capped at 640dp.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            NavigationBar(
                // On wide screens the bar is capped in width and centred.
                modifier = if (isExpandedNav) Modifier.widthIn(max = 640.dp) else Modifier.fillMaxWidth(),
                containerColor = Color.White,
                tonalElevation = 0.dp,
            ) {
                // The list order fixes the tab indices: 0, 1, 2 and 3. The button's visibility
                // checks depend on them. The selected check clamps the value, so 7 highlights item
                // 3 and -1 highlights item 0, but the stored value is not changed. Tapping the
                // current tab writes the same index again without a haptic tick.
                listOf(
                    "대시보드" to Icons.Outlined.Dashboard,
                    "보관함" to Icons.Outlined.Inventory2,
                    "기한 달력" to Icons.Outlined.CalendarMonth,
                    "설정" to Icons.Outlined.Tune,
                ).forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = tab.intValue.coerceIn(0, 3) == index,
                        onClick = {
                            if (tab.intValue != index) haptics.tick()
                            tab.intValue = index
                        },
                        icon = { Icon(item.second, contentDescription = item.first) },
                        label = { Text(item.first, fontSize = 11.sp, softWrap = false, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Green,
                            selectedTextColor = Green,
                            indicatorColor = Lime,
                            unselectedIconColor = Muted,
                            unselectedTextColor = Muted,
                        ),
                    )
                }
            }
        }
    }
}

@Composable
internal fun ExpiryAppFab(
    haptics: HapticActions,
    requireLogin: (() -> Unit) -> Unit,
    batchAdding: MutableState<Boolean>,
    tab: MutableIntState,
    pantryViewMode: MutableState<String>,
) {
    // Shown on the dashboard, the calendar, and the pantry unless it lists staple items.
    val showFab = tab.intValue == 0 ||
        (tab.intValue == 1 && pantryViewMode.value != "상비템") ||
        tab.intValue == 2
    // When hidden, nothing is emitted. This covers tab 3, any index outside 0 to 2, and tab 1 when
    // the view mode equals "상비템" exactly.
    if (showFab) {
        // The tick fires on every press, even if requireLogin then withholds the action. The
        // border and shape both use a 20dp radius, so the outline follows the corners.
        ExtendedFloatingActionButton(
            text = { Text("일괄 등록") },
            icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
            onClick = {
                haptics.tick()
                requireLogin { batchAdding.value = true }
            },
            modifier = Modifier.border(1.dp, Color(0xFF4E8573), RoundedCornerShape(20.dp)),
            shape = RoundedCornerShape(20.dp),
            containerColor = Color(0xFF235C4B),
            contentColor = Color.White,
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = 5.dp,
                pressedElevation = 8.dp,
                focusedElevation = 6.dp,
                hoveredElevation = 6.dp,
            ),
        )
    }
}
