/*
 * Two Compose dialogs for adding staple items. The first keeps a name, a category, a storage place
 * and a shelf life as local state, and passes them to onConfirm only when the name is not blank.
 * Picking a category also resets storage to that category's defaultStorage. The second filters
 * DefaultStaples.list by a chosen category and lets the user tick presets whose names are not in
 * existingStapleNames. It then passes every ticked item, from all categories, to onAddStaples.
 * Neither dialog hides itself, so the caller must stop showing it after onDismiss, onConfirm or
 * onAddStaples.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 다이얼로그 1: [새 비상식량 직접 추가] 폼
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddCustomStapleDialog(
    initialName: String = "",
    onDismiss: () -> Unit,
    onConfirm: (name: String, category: StapleCategory, defaultStorage: Storage, shelfDays: Long) -> Unit
) {
    // name is keyed on initialName, so when the caller passes a different initialName the typed
    // text is discarded and restarts from it. The other fields keep their state across that
    // change.
    var name by remember(initialName) { mutableStateOf(initialName) }
    var category by remember { mutableStateOf(StapleCategory.SAUCE) }
    // Seeded once from the starting category's defaultStorage. Each category chip then overwrites
    // it, but the storage chips can still override it after a category is picked.
    var storage by remember { mutableStateOf(category.defaultStorage) }
    // Held as text so the field can be emptied while editing; it becomes a number only when the
    // user confirms.
    var daysText by remember { mutableStateOf("180") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (name.isNotBlank()) {
                        // An empty field, or a digit string too long for Long, makes toLongOrNull
                        // fail and falls back to 30 days, not the 180 shown at first. For example,
                        // clearing the field and confirming gives shelfDays = 30, while "007"
                        // gives 7.
                        val parsedDays = daysText.toLongOrNull() ?: 30L
                        // The button is already disabled for a blank name, so the guard above
                        // repeats that rule. Only the value sent is trimmed, so "  쌀 " passes and
                        // arrives as "쌀".
                        onConfirm(name.trim(), category, storage, parsedDays)
                    }
                },
                enabled = name.isNotBlank(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = green)
            ) {
                // Nothing here closes the dialog, so a click only calls onConfirm.
                Text("추가하기", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("취소")
            }
        },
        title = { Text("새 비상식량 직접 추가", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Any text is accepted here; blankness is checked only by the confirm button.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("식재료 명칭") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                // 분류 (Category) 선택 칩
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("분류", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // One chip per StapleCategory entry, each weighted 1f so all chips share
                        // the row width equally, however many entries there are.
                        StapleCategory.entries.forEach { cat ->
                            val active = category == cat
                            Surface(
                                onClick = {
                                    category = cat
                                    storage = cat.defaultStorage
                                },
                                shape = RoundedCornerShape(8.dp),
                                color = if (active) green else Color(0xFFF2F5F1),
                                modifier = Modifier
                                    .weight(1f)
                                    .height(32.dp)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    // Only the first space-separated word of the title is shown. A
                                    // title with no space is shown whole.
                                    Text(
                                        "${cat.emoji} ${cat.title.split(" ")[0]}",
                                        color = if (active) Color.White else ink,
                                        fontSize = 11.sp,
                                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium
                                    )
                                }
                            }
                        }
                    }
                }

                // 기본 보관 (Storage) 선택 칩
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("기본 보관 위치", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Only these three Storage values get chips, in this order. If a
                        // category's defaultStorage were some other value, no storage chip would
                        // be highlighted until one is tapped.
                        listOf(Storage.FRIDGE to "냉장", Storage.PANTRY to "실온", Storage.FREEZER to "냉동").forEach { (st, label) ->
                            val active = storage == st
                            Surface(
                                onClick = { storage = st },
                                shape = RoundedCornerShape(8.dp),
                                color = if (active) green else Color(0xFFF2F5F1),
                                modifier = Modifier
                                    .weight(1f)
                                    .height(30.dp)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text(
                                        label,
                                        color = if (active) Color.White else ink,
                                        fontSize = 11.sp,
                                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium
                                    )
                                }
                            }
                        }
                    }
                }

                // onValueChange ignores any edit whose result holds a non-digit, so signs, spaces
                // and pasted words are dropped. Clearing the field is still allowed, because all
                // returns true on an empty string, and confirm then falls back to 30.
                OutlinedTextField(
                    value = daysText,
                    onValueChange = {
                        if (it.all { char -> char.isDigit() }) daysText = it
                    },
                    label = { Text("기본 유통기한 (일 단위)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White
    )
}

/**
 * 다이얼로그 2: 분류별 기본 비상식량 프리셋 선택 시트
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresetStaplesPickerSheet(
    existingStapleNames: Set<String>,
    onDismiss: () -> Unit,
    onAddStaples: (List<StapleItem>) -> Unit
) {
    // The category filter starts on SAUCE, the same starting category as the add form.
    var selectedCat by remember { mutableStateOf(StapleCategory.SAUCE) }
    // 현재 선택(체크)된 프리셋 아이템들을 추적
    val selectedIds = remember { mutableStateMapOf<String, Boolean>() }

    // Cached per selectedCat, so switching categories only refilters the visible rows. Ticks in
    // selectedIds survive the switch because they are keyed by preset id, not by row.
    val currentPresets = remember(selectedCat) {
        DefaultStaples.list.filter { it.category == selectedCat }
    }

    // Counts only true values. Unticking stores false rather than removing the key, so the map's
    // size would overcount. For example, tick A, tick B, then untick A: the map is {A=false,
    // B=true} and the count is 1.
    val selectedCount = selectedIds.values.count { it }

    // Like the form, the sheet never hides itself; adding or closing is left to the callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val chosenItems = DefaultStaples.list.filter { selectedIds[it.id] == true }
                    if (chosenItems.isNotEmpty()) {
                        // The items come from the whole DefaultStaples.list, not from
                        // currentPresets, so ticks made under other categories are included. They
                        // arrive in list order, not the order they were ticked. The isNotEmpty
                        // guard repeats the enabled rule.
                        onAddStaples(chosenItems)
                    }
                },
                enabled = selectedCount > 0,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = green)
            ) {
                // The label shows the live count. For example, two ticks under one category and
                // one under another read "3개 추가하기".
                Text(
                    text = if (selectedCount > 0) "${selectedCount}개 추가하기" else "품목을 선택하세요",
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Closing only calls onDismiss; selectedIds is not cleared here.
                Text("닫기")
            }
        },
        title = { Text("교차 검증 프리셋 탐색", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 분류 필터 선택 칩 리스트
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                ) {
                    // Same chip layout as the add form, but a tap here only changes the filter and
                    // never clears ticks.
                    StapleCategory.entries.forEach { cat ->
                        val active = selectedCat == cat
                        // Each chip takes an equal share of the row width.
                        Surface(
                            onClick = { selectedCat = cat },
                            shape = RoundedCornerShape(10.dp),
                            color = if (active) green else Color(0xFFF1F5F0),
                            modifier = Modifier
                                .weight(1f)
                                .height(34.dp)
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    "${cat.emoji} ${cat.title.split(" ")[0]}",
                                    color = if (active) Color.White else ink,
                                    fontSize = 11.5.sp,
                                    fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }

                // 선택된 분류의 프리셋 리스트 출력
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Rows are drawn inside a column capped at 320dp that scrolls, so long
                    // categories stay inside the dialog.
                    currentPresets.forEach { preset ->
                        val isRegistered = existingStapleNames.contains(preset.name)
                        // A preset with no entry in the map counts as unchecked.
                        val isChecked = selectedIds[preset.id] == true

                        Surface(
                            onClick = {
                                if (!isRegistered) {
                                    // Tapping anywhere on the row flips the tick. Taps on
                                    // registered rows do nothing.
                                    selectedIds[preset.id] = !isChecked
                                }
                            },
                            shape = RoundedCornerShape(12.dp),
                            color = if (isChecked) {
                                // The checked colour is tested first, so it takes precedence over
                                // the registered colour.
                                Color(0xFFEDF6ED)
                            } else if (isRegistered) {
                                // Registered rows that are not checked get their own background so
                                // they read as unavailable.
                                Color(0xFFF8F9FA)
                            } else {
                                Color.White
                            },
                            border = BorderStroke(1.dp, if (isChecked) green else Color(0xFFE2E8DF)),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(
                                modifier = Modifier
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // preset.icon is shown as plain text at a larger size, beside
                                    // the name and details column.
                                    Text(preset.icon, fontSize = 20.sp)
                                    Column {
                                        // The name is muted for registered rows, alongside the
                                        // mark shown on the right.
                                        Text(
                                            text = preset.name,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 14.sp,
                                            color = if (isRegistered) muted else ink
                                        )
                                        // Shows the preset's defaultShelfDays and the label of its
                                        // defaultStorage. These are the values the preset brings
                                        // into the list once added.
                                        Text(
                                            text = "기본 보관 ${preset.defaultShelfDays}일 · ${preset.defaultStorage.label}",
                                            color = muted,
                                            fontSize = 11.sp
                                        )
                                    }
                                }

                                // Registered rows show a fixed mark instead of a checkbox, so they
                                // cannot be ticked either from the box or from the row.
                                if (isRegistered) {
                                    Text(
                                        text = "등록됨 ✓",
                                        color = green,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                } else {
                                    // The checkbox writes the new value it is given instead of
                                    // toggling. It and the row tap therefore always agree on the
                                    // same map entry.
                                    Checkbox(
                                        checked = isChecked,
                                        onCheckedChange = {
                                            selectedIds[preset.id] = it
                                        },
                                        colors = CheckboxDefaults.colors(checkedColor = green)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White
    )
}
