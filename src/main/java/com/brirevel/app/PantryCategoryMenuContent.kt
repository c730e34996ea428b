/*
 * Builds the body of a category picker menu: a caption, a fixed list of category rows, a divider
 * and an "all" row, each row showing a count. The caller passes the current selection as a label
 * string, a count per category, a total count, haptics, a callback and the MutableState that keeps
 * the menu open. A tap on any row plays a haptic tick, writes false to showCatMenu to close the
 * menu, and reports the chosen label through onCategoryChanged. Which row is highlighted depends
 * only on comparing selectedCategory with each row's label.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the pantry header's category dropdown: the quick-switch caption, one row
// per category with its item count, a divider and the "all" row with the total count.
@Composable
fun PantryCategoryMenuContent(
    selectedCategory: String,
    haptics: HapticActions,
    onCategoryChanged: (String) -> Unit,
    categoryCounts: Map<Category, Int>,
    showCatMenu: MutableState<Boolean>,
    totalProductCount: Int,
) {
    // The 3.dp spacedBy gap applies between the caption, every category row, the divider and the
    // all row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "보관함 바로 전환",
            color = muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.2.sp,
            modifier = Modifier.padding(start = 8.dp, top = 2.dp, bottom = 3.dp),
        )

        // Rows always appear in this listed order, whatever order the entries have in
        // categoryCounts.
        listOf(Category.FOOD, Category.MEDICINE, Category.COSMETIC, Category.OTHER).forEach { cat ->
            val selected = selectedCategory == cat.label
            // selectorAccentFor supplies the softBg, border and ink colors that the selected state
            // of this row uses below.
            val accent = selectorAccentFor(cat)
            // A category with no entry in the map shows 0, so an empty categoryCounts map gives 0
            // on every row.
            val categoryCount = categoryCounts[cat] ?: 0
            // The click first ticks, then closes the menu, then reports the label, so the caller
            // receives the change after showCatMenu is already false.
            Surface(
                onClick = {
                    haptics.tick()
                    showCatMenu.value = false
                    onCategoryChanged(cat.label)
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(13.dp),
                color = if (selected) accent.softBg else Color.Transparent,
                border = if (selected) BorderStroke(1.dp, accent.border) else null
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This is a 28.dp icon tile whose border takes the accent color when the row
                    // is selected and a fixed color otherwise.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(selectorGoldGlass , RoundedCornerShape(10.dp))
                            .border(1.dp, if (selected) accent.border else Color(0xFFB7CB75), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        CategoryIcon(cat, 15.dp)
                    }

                    // weight(1f) lets the label take the remaining width, which pushes the count
                    // pill to the end of the row.
                    Text(cat.label, color = accent.ink, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))

                    // A 999.dp corner radius fully rounds the pill. The unselected state keeps a
                    // 1.dp border in Color.Transparent instead of null.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = if (selected) Color.White.copy(alpha = 0.70f) else Color(0xFFEBE9F1),
                        border = BorderStroke(1.dp, if (selected) accent.border else Color.Transparent)
                    ) {
                        Text(
                            text = categoryCount.toString(),
                            color = if (selected) accent.ink else muted,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                }
            }
        }

        // The divider separates the per-category rows from the all row.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            thickness = 1.dp,
            color = Color(0xFFECEFEA)
        )

        // The all row is selected when selectedCategory is "전체", the same string its click passes
        // to onCategoryChanged.
        val allSelected = selectedCategory == "전체"
        // Unlike the category rows, this click reports the change before closing the menu.
        Surface(
            onClick = {
                haptics.tick()
                onCategoryChanged("전체")
                showCatMenu.value = false
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (allSelected) lime else Color.Transparent,
            border = if (allSelected) BorderStroke(1.dp, Color(0xFFC5D8CD)) else null
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // This tile switches its background between two fixed colors and, unlike the
                // category tiles, has no border.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(if (allSelected) 0xFFD7E9BC else 0xFFEEF3F0), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.FactCheck,
                        contentDescription = null,
                        tint = if (allSelected) ink else muted,
                        modifier = Modifier.size(15.dp)
                    )
                }
                // The label text is always ink here, whereas the icon tint switches to muted when
                // the row is unselected.
                Text("전체 보기", color = ink, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))

                // This pill has no border in either state.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = if (allSelected) Color.White.copy(alpha = 0.72f) else Color(0xFFEBE9F1),
                ) {
                    // totalProductCount is shown as passed in and is not computed from
                    // categoryCounts, so it can differ from the sum of the row counts.
                    Text(
                        text = totalProductCount.toString(),
                        color = if (allSelected) ink else muted,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}
