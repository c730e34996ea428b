/*
 * Builds the staples checklist: it loads staples from StaplesRepository, evaluates them against
 * the current products, and shows a header row plus one card per staple. A version counter is what
 * tells the screen the repository changed. Each save from the custom dialog or the preset picker
 * bumps it, which reloads and re-evaluates the staples. Ticking an out-of-stock staple calls
 * onQuickAdd, and the card turns ticked only after the caller's product list changes. Tapping a
 * card opens its soonest-expiring matching product, if it has one.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * 상비템: the household's staples (StaplesRepository, per account) checked against the pantry.
 * A staple in stock is ticked and opens its soonest product; ticking one that ran out records it
 * as bought (quick add with its storage and shelf days). Staples are added by hand or from the
 * built-in presets, and 📷 starts a capture for a staple.
 */
@Composable
fun StaplesChecklistView(
    products: List<Product>,
    onItemClick: (Product) -> Unit,
    onQuickAdd: (String, Category, Storage, LocalDate, Int) -> Unit,
    onStartCaptureForStaple: ((StapleItem) -> Unit)?,
) {
    val context = LocalContext.current
    // Bumped after each repository write. It is part of the key below, because nothing else here
    // triggers a reload after saving.
    var version by remember { mutableIntStateOf(0) }
    // Also keyed on products, so a new product list reloads the staples too. The read runs
    // synchronously during composition.
    val staples = remember(version, products) { StaplesRepository.getAllStaples(context) }
    // Recomputed only when staples or products change. Each info carries the staple, its matching
    // products, the stock flag, the total quantity and the nearest expiry days used below.
    val infos = remember(staples, products) { StaplesRepository.evaluateStaples(staples, products) }
    // Plain remember, unlike the settings sheets, so an open dialog or picker closes on rotation.
    var addingCustom by remember { mutableStateOf(false) }
    var pickingPresets by remember { mutableStateOf(false) }

    if (addingCustom) {
        // A custom staple takes its icon from the category emoji and uses its own name as the only
        // alias. version is bumped before the dialog closes, so the list already holds the new
        // staple.
        AddCustomStapleDialog(
            onDismiss = { addingCustom = false },
            onConfirm = { name, category, storage, shelfDays ->
                StaplesRepository.saveCustomStaple(
                    context,
                    StapleItem(
                        name = name,
                        category = category,
                        icon = category.emoji,
                        aliases = listOf(name),
                        defaultShelfDays = shelfDays,
                        defaultStorage = storage,
                        isCustom = true,
                    ),
                )
                version++
                addingCustom = false
            },
        )
    }
    if (pickingPresets) {
        // The picker receives only the names of the loaded staples, as a set, not their ids.
        PresetStaplesPickerSheet(
            existingStapleNames = staples.map { it.name }.toSet(),
            onDismiss = { pickingPresets = false },
            onAddStaples = { picked ->
                StaplesRepository.addStaples(context, picked)
                version++
                pickingPresets = false
            },
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The fixed "actions" key sets the header apart from the staple rows, which are keyed by
        // staple id.
        item(key = "actions") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no staples the empty message shows. Otherwise it counts staples not in
                // stock, e.g. 5 staples with 2 out of stock gives 5 and 2.
                Text(
                    if (staples.isEmpty()) "상비템이 아직 없어요" else "${staples.size}개 중 ${infos.count { !it.isInStock }}개가 떨어졌어요",
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { pickingPresets = true }) { Text("프리셋에서 고르기", color = green, fontSize = 12.sp) }
                TextButton(onClick = { addingCustom = true }) { Text("＋ 직접 추가", color = green, fontSize = 12.sp) }
            }
        }
        // Keyed by staple id, so each id must be unique. LazyColumn throws on duplicate keys.
        items(infos, key = { it.staple.id }) { info ->
            val staple = info.staple
            // Null when nothing matches, and then tapping the card does nothing.
            val soonest = info.matchingProducts.minByOrNull { it.expiry }
            Surface(
                onClick = { soonest?.let(onItemClick) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = if (info.isInStock) Color.White else Color(0xFFFFF6EC),
                border = BorderStroke(1.dp, if (info.isInStock) line else Color(0xFFF5D0A9)),
            ) {
                Row(Modifier.padding(start = 4.dp, end = 8.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // checked follows isInStock, so unticking does nothing. Ticking an
                    // out-of-stock staple adds one unit, but the box stays unticked until the
                    // product list includes it. The Checkbox handles its own taps, so ticking
                    // never opens a product.
                    Checkbox(
                        checked = info.isInStock,
                        onCheckedChange = { checked ->
                            if (checked && !info.isInStock) {
                                // The expiry is today plus the staple's shelf days, e.g. a shelf
                                // life of 7 gives an expiry a week from today.
                                onQuickAdd(
                                    staple.name,
                                    staple.category.defaultProductCategory,
                                    staple.defaultStorage,
                                    LocalDate.now().plusDays(staple.defaultShelfDays),
                                    1,
                                )
                            }
                        },
                        colors = CheckboxDefaults.colors(checkedColor = green),
                    )
                    Text(staple.icon, fontSize = 20.sp)
                    Column(Modifier.weight(1f).padding(start = 8.dp)) {
                        Text(staple.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // A null nearestExpiryDays falls back to 0 for the in-stock label.
                        Text(
                            if (info.isInStock) "보유 ${info.totalQuantity}개 · ${formatSmartDaysLeft(info.nearestExpiryDays ?: 0)}" else "떨어졌어요 · 장보기 필요",
                            color = if (info.isInStock) muted else Color(0xFFC2410C),
                            fontSize = 12.sp,
                        )
                    }
                    // Without a capture callback the 📷 button is left out, and the row gives its
                    // space to the name column.
                    if (onStartCaptureForStaple != null) {
                        TextButton(onClick = { onStartCaptureForStaple(staple) }) { Text("📷 촬영", color = green, fontSize = 12.sp) }
                    }
                }
            }
        }
    }
}
