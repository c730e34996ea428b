/*
 * Draws one row of a category selector: a rounded tile with the category's drawable or a camera
 * fallback, the category label, a count badge, and a check mark when the row is selected. Every
 * color depends on isSelected, switching between neutral tones (muted, ink, light grey) and the
 * colors of the given CategorySelectorAccent. CategoryChip places CategoryIcon and
 * CategoryCountBadge inside nested Rows.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The name is lowercased before matching, so "Vegi" and "VEGI" both map to the vegi drawable; any
 * name not listed yields null.
 */
private val Category.iconRes: Int?
    get() = when (name.lowercase()) {
        "vegi" -> R.drawable.ic_cat_vegi
        "meat" -> R.drawable.ic_cat_meat
        "processed" -> R.drawable.ic_cat_processed
        "spice" -> R.drawable.ic_cat_spice
        "desert" -> R.drawable.ic_cat_desert
        "drink" -> R.drawable.ic_cat_drink
        "etc" -> R.drawable.ic_cat_etc
        else -> null
    }

@Composable
fun CategoryIcon(cat: Category) {
    val resId = cat.iconRes
    // A null resource id falls through to the camera vector below.
    if (resId != null) {
        // Color.Unspecified draws the drawable in its own colors instead of tinting it.
        Icon(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(4.dp),
            tint = Color.Unspecified
        )
    } else {
        // The fallback uses 5 dp padding, one more than drawables, so it sits slightly smaller
        // inside the same tile.
        Icon(
            imageVector = Icons.Outlined.PhotoCamera,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(5.dp),
            tint = muted
        )
    }
}

@Composable
fun CategoryCountBadge(count: Int, isSelected: Boolean, accent: CategorySelectorAccent) {
    Text(
        text = count.toString(),
        color = accent.ink.takeIf { isSelected } ?: muted,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
    )
}

@Composable
fun CategoryChip(isSelected: Boolean, catAccent: CategorySelectorAccent, cat: Category, catCount: Int) {
    // SpaceBetween pushes the icon-and-label group to the start and the badge group to the end of
    // the full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tile is white with a 70% alpha accent border when selected, and has an accent
            // softBg fill with no border otherwise.
            Surface(
                modifier = Modifier.size(30.dp),
                shape = RoundedCornerShape(9.dp),
                color = if (isSelected) Color.White else catAccent.softBg,
                border = if (isSelected) BorderStroke(0.8.dp, catAccent.border.copy(alpha = 0.7f)) else null
            ) {
                CategoryIcon(cat)
            }
            Text(
                text = cat.label,
                color = if (isSelected) catAccent.ink else ink,
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.SemiBold
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                shape = RoundedCornerShape(7.dp),
                color = if (isSelected) catAccent.badgeBg else Color(0xFFF1F3F0)
            ) {
                CategoryCountBadge(catCount, isSelected, catAccent)
            }
            // The check icon is composed only when selected, so the right group grows by 15 dp
            // plus 5 dp spacing.
            if (isSelected) {
                // This icon has a content description, unlike the decorative icons above, so
                // accessibility services announce the selected state.
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = "선택됨",
                    modifier = Modifier.size(15.dp),
                    tint = catAccent.ink
                )
            }
        }
    }
}
