/*
 * Draws the parts of a category selector menu: a category icon, a product-count badge for each
 * category, and the "all categories" row with its total. It also holds the click handler that
 * clears the filter. The composables only read the selection flags and counts they are given. Only
 * the click handler changes state: it writes false into the shared menu-visibility state and then
 * reports "전체" to the caller.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Icon of a single category inside the category selector.
@Composable
private fun categoryIconBox(cat: Category) {
    Box(contentAlignment = Alignment.Center) {
        // The icon and emoji sizes are passed through unchanged. The centering Box keeps the icon
        // in the middle when the parent gives it more than 20dp.
        CategoryIcon(cat, 20.dp, emojiFontSize = 15.sp)
    }
}

// Product count badge of a category; uses the category accent when selected.
@Composable
private fun categoryCountLabel(catCount: Int, isSelected: Boolean, catAccent: CategorySelectorAccent) {
    Text(
        text = "${catCount}개",
        modifier = Modifier.padding(horizontal = 6.5.dp, vertical = 2.dp),
        color = if (isSelected) catAccent.ink else Muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

// "All categories" entry: icon and title on the left, total product count on the right.
@Composable
private fun allCategoriesRow(isAllSelected: Boolean, totalProductCount: Int) {
    // SpaceBetween across the full width pushes the icon and title group to the start and the
    // total badge to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(28.dp),
                shape = RoundedCornerShape(8.dp),
                color = if (isAllSelected) Color.White else Color(0xFFF2F4F2)
            ) {
                Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.FactCheck, null, Modifier.size(20.dp), tint = Green)
                }
            }
            Text(
                text = "전 카테고리 통합 목록",
                color = if (isAllSelected) Green else Ink,
                fontSize = 13.sp,
                fontWeight = if (isAllSelected) FontWeight.ExtraBold else FontWeight.Medium
            )
        }
        Surface(
            shape = RoundedCornerShape(7.dp),
            color = if (isAllSelected) Color.White else Color(0xFFF1F3F0)
        ) {
            Box(
                Modifier
                    .widthIn(min = 28.dp)
                    .height(24.dp)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "$totalProductCount",
                    color = if (isAllSelected) Green else Muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Selecting "all categories" closes the menu and resets the category filter.
private fun allCategoriesClick(haptics: HapticActions, onCategoryChanged: (String) -> Unit, showCatMenu: MutableState<Boolean>) {
    haptics.tick()
    // The menu is hidden before the callback, so the visibility state is already false when
    // onCategoryChanged runs.
    showCatMenu.value = false
    onCategoryChanged("전체")
}
