/*
 * Renders one collapsible card that stands for a group of products sharing a stack. The earliest
 * product's days-left value sets the expiry tier, which picks the face colour, border accent and
 * status line. While collapsed, up to three outlined sheets peek out behind the face, one per
 * extra distinct date. Expanding removes the sheets and lists the product cards. An external
 * highlight forces the deck open and pulses the border.
 */
package com.brirevel.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a stacked deck of products with a highlight pulse and an expandable product list.
@Composable
fun StackedProductDeck(stacked: PantryItem.Stacked, isHighlighted: Boolean = false, highlightProductId: String? = null, highlightProductIds: Set<String> = emptySet(), onOpen: (Product) -> Unit, onConsume: ((Product) -> Unit)? = null, onDiscard: ((Product) -> Unit)? = null, onDelete: (Product) -> Unit, isNewProduct: (Product) -> Boolean = { false }) {
    var isExpanded by rememberSaveable { mutableStateOf(false) } // Start collapsed; tapping the face opens the deck.
    // If any product is marked as a child, the expanded deck shows only one card instead of the
    // full list.
    val hasInlineChild = stacked.products.any { it.isChild }
    val haptics = rememberHaptics()
    // Keyed on the flag, so this also runs on first composition. It only ever opens the deck, and
    // a highlight turning off leaves the deck expanded.
    LaunchedEffect(isHighlighted) {
        if (isHighlighted) {
            isExpanded = true
        }
    }
    // Accent follows the EARLIEST product (first to need attention).
    val cardDays = stacked.earliestProduct.daysLeft()
    val isExpired = cardDays < 0
    val isUrgent = cardDays in 0..7
    val isWatch = cardDays in 8..30
    // The transition is only created while highlighted. Alpha swings from 0.45 to 1 over 650 ms
    // and then reverses. With no highlight it stays at 1.
    val highlightPulseAlpha = if (isHighlighted) {
        val highlightTransition = rememberInfiniteTransition(label = "deckPulse")
        val pulse by highlightTransition.animateFloat(initialValue = 0.45f, targetValue = 1f, animationSpec = infiniteRepeatable(animation = tween(durationMillis = 650, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse), label = "deckPulseAlpha")
        pulse
    } else {
        1f
    }
    // The cap keeps the back sheets at three or fewer. For example, 6 distinct dates become 4,
    // which gives three sheets and a 10 dp inset.
    val distinctCount = stacked.distinctDateCount.coerceAtMost(4)
    // Each inset is 1–2 dp larger than the deepest sheet offset for that count (5 vs 3, 7 vs 6, 10
    // vs 9), so the shifted sheets stay inside the padding.
    val backLayerOffset = when {
        distinctCount >= 4 -> 10.dp
        distinctCount >= 3 -> 7.dp
        distinctCount >= 2 -> 5.dp
        else -> 2.dp
    }
    // Expanded decks draw no back sheets, so the inset shrinks to the same 2 dp used on the other
    // sides.
    val stackInset by animateDpAsState(targetValue = if (isExpanded) 2.dp else backLayerOffset, animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing), label = "deckInset")
    Box(modifier = Modifier.fillMaxWidth().padding(start = stackInset, top = stackInset, end = 2.dp, bottom = 2.dp), contentAlignment = Alignment.TopStart) {
        if (!isExpanded) {
            // Collapsed: render real stacked cards behind the face.
            // Each layer has a thicker outline so the separate cards
            // read unmistakably as a layered stack.
            val sheetStroke = 1.8.dp
            // Sheets are drawn deepest first so each later, less-offset sheet lies on top. Strokes
            // darken toward the face.
            if (distinctCount >= 4) {
                Surface(modifier = Modifier.matchParentSize().offset(x = (-9).dp, y = (-9).dp), shape = RoundedCornerShape(22.dp), color = Color.White, shadowElevation = 0.5.dp, border = BorderStroke(sheetStroke, Color(0xFF94A3B8)), content = {})
            }
            if (distinctCount >= 3) {
                Surface(modifier = Modifier.matchParentSize().offset(x = (-6).dp, y = (-6).dp), shape = RoundedCornerShape(22.dp), color = Color.White, shadowElevation = 1.dp, border = BorderStroke(sheetStroke, Color(0xFF64748B)), content = {})
            }
            if (distinctCount >= 2) {
                Surface(modifier = Modifier.matchParentSize().offset(x = (-3).dp, y = (-3).dp), shape = RoundedCornerShape(22.dp), color = Color.White, shadowElevation = 1.5.dp, border = BorderStroke(sheetStroke, Color(0xFF475569)), content = {})
            }
        }
        // Highlight takes priority over every expiry tier. The tiers are checked from most to
        // least severe.
        val faceColor = when {
            isHighlighted -> Color(0xFFEAF5EE)
            isExpired -> Color(0xFFFFF1EE)
            isUrgent -> Color(0xFFFFF6EC)
            isWatch -> Color(0xFFFFFCF0)
            else -> Color(0xFFF6FBF8)
        }
        val faceElevation = if (isHighlighted) 4.dp else 0.dp
        val faceShadow = if (isHighlighted) 4.dp else 1.5.dp
        val faceStroke = if (isHighlighted) 2.2.dp else 1.6.dp
        // Only the highlighted accent carries the animated alpha, so the pulse shows on the border
        // alone.
        val faceAccent = when {
            isHighlighted -> green.copy(alpha = highlightPulseAlpha)
            isExpired -> coral
            isUrgent -> Color(0xFFEA8A3E)
            isWatch -> Color(0xFFE2CE7A)
            else -> Color(0xFF9AC0AE)
        }
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = faceColor, tonalElevation = faceElevation, shadowElevation = faceShadow, border = BorderStroke(faceStroke, faceAccent)) {
            Column {
                // The click handler comes before the padding, so the whole padded header area
                // toggles the deck.
                Row(modifier = Modifier.fillMaxWidth().clickable { isExpanded = !isExpanded }.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CategoryIcon(category = stacked.earliestProduct.category, size = 48.dp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stacked.displayName, color = ink, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // For example, cardDays 3 yields "3 days left". Only the value 1 gets the
                        // singular form.
                        val statusText = when {
                            cardDays < 0 -> "Expired"
                            cardDays == 0 -> "Expires today"
                            cardDays == 1 -> "1 day left"
                            else -> "$cardDays days left"
                        }
                        // Expired and urgent share the stronger colour, while watch and later
                        // tiers use the muted one.
                        Text(statusText, color = if (isExpired || isUrgent) coral else muted, fontWeight = FontWeight.Bold)
                    }
                    // This counts units, not entries: two products with quantities 2 and 3 show "×
                    // 5".
                    Text(text = "× ${stacked.products.sumOf { it.quantity }}", color = green, fontWeight = FontWeight.Black, fontSize = 15.sp)
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(imageVector = if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, contentDescription = if (isExpanded) "Collapse" else "Expand", tint = muted)
                }
                if (isExpanded) {
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        if (hasInlineChild) {
                            // This picks the product with the fewest days left. On a tie, the
                            // first in list order wins.
                            val earliestWithChild = stacked.products.minBy { it.daysLeft() }
                            // A card is highlighted if it matches either the single id or any id
                            // in the set.
                            ProductCard(product = earliestWithChild, onOpen = onOpen, onConsume = onConsume, onDiscard = onDiscard, onDelete = onDelete, isNew = isNewProduct(earliestWithChild), isHighlighted = highlightProductId == earliestWithChild.id || highlightProductIds.contains(earliestWithChild.id))
                        } else {
                            stacked.products.forEachIndexed { index, product ->
                                if (index > 0) {
                                    HorizontalDivider(modifier = Modifier.padding(horizontal = 14.dp), color = Color(0xFFE1D9CB))
                                }
                                ProductCard(product = product, onOpen = onOpen, onConsume = onConsume, onDiscard = onDiscard, onDelete = onDelete, isNew = isNewProduct(product), isHighlighted = highlightProductId == product.id || highlightProductIds.contains(product.id))
                            }
                        }
                    }
                }
            }
        }
    }
}
