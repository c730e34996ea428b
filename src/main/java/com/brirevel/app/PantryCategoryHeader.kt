/*
 * Draws the pantry screen's top bar, with a back button and a tappable category chip that opens a
 * dropdown whose items the caller supplies. The chip shows the active category's icon, or the
 * plain emoji when no Category object is given, followed by the title and a rotating chevron. Both
 * controls fire a haptic tick before acting. The header keeps the menu's open state itself and
 * passes the caller's menu content a callback that closes it.
 */
package com.brirevel.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The tick runs before the callback, so feedback is given even if the callback navigates away at
 * once.
 */
internal fun onBackToHubClick(haptics: HapticActions, onBackToHub: () -> Unit) {
    haptics.tick(); onBackToHub()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PantryTopHeader(
    onBackToHub: () -> Unit,
    catTitle: String,
    catEmoji: String,
    activeCatObj: Category?,
    activeAccent: CategorySelectorAccent,
    menuContent: @Composable (closeMenu: () -> Unit) -> Unit,
) {
    // One remembered haptics instance serves both the back button and the chip.
    val haptics = rememberHaptics()

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onBackToHubClick(haptics, onBackToHub) }) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
            }
            Box {
                // Remembered so it survives recomposition, but it starts false again whenever the
                // header re-enters composition; the chip, the chevron and the dropdown all read
                // it.
                var showCatMenu by remember { mutableStateOf(false) }
                // The chevron turns while the category menu is open.
                val chevronRot by animateFloatAsState(if (showCatMenu) 180f else 0f, label = "chevronRot")

                // The chip only opens the menu; closing happens through dismissal or the callback
                // handed to menuContent.
                Surface(onClick = { haptics.tick(); showCatMenu = true }) {
                    Row(
                        Modifier.padding(start = 6.dp, end = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 26dp rounded tile in the accent's soft background holds either the
                        // 18dp category icon or the emoji.
                        Surface(
                            Modifier.size(26.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = activeAccent.softBg,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // With a null activeCatObj the tile falls back to catEmoji as text
                                // at the same 13.5sp size.
                                if (activeCatObj != null) {
                                    CategoryIcon(activeCatObj, 18.dp, emojiFontSize = 13.5.sp)
                                } else {
                                    Text(catEmoji, fontSize = 13.5.sp)
                                }
                            }
                        }
                        // A long title is cut to one ellipsized line so the chip does not wrap.
                        Text(
                            catTitle,
                            color = ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.3).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Icon(
                            Icons.Outlined.KeyboardArrowDown,
                            contentDescription = "\ubcf4\uad00\ud568 \ubcc0\uacbd",
                            modifier = Modifier.size(17.dp).graphicsLayer { rotationZ = chevronRot },
                            tint = activeAccent.ink,
                        )
                    }
                }
                // Placed inside the same Box as the chip, so the menu is positioned relative to
                // it.
                DropdownMenu(expanded = showCatMenu, onDismissRequest = { showCatMenu = false }) {
                    // The lambda given to menuContent sets showCatMenu to false, so the caller can
                    // close the menu after a pick; if it never calls it, the menu stays open until
                    // dismissed.
                    menuContent { showCatMenu = false }
                }
            }
        }
    }
}
