/*
 * Renders the pantry screen's header entirely from caller state, keeping only one piece of its own
 * state: whether the category menu is open. It first works out whether to show the detail header
 * and whether the selected label matches a Category. That match sets the accent colours and the
 * bottom padding. The top row shows either a back button and a category chip with a dropdown, or a
 * plain title, and always ends with the three-mode switch. User actions go upward through
 * onViewModeChange, onCategoryChanged or onBackToHub, so the header changes only when the caller
 * passes new values back, and a summary line is chosen last from mode, filters and counts.
 */
package com.brirevel.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header block of the pantry screen: title, category chip with its dropdown menu,
// view-mode switch and the summary line.
@Composable
internal fun PantryTopHeader(
    viewMode: String,
    onViewModeChange: (String) -> Unit,
    selectedCategory: String,
    expiryFilter: String,
    isSearching: Boolean,
    leadDays: Int,
    onBackToHub: () -> Unit,
    onCategoryChanged: (String) -> Unit,
    categoryCounts: Map<Category, Int>,
    totalProductCount: Int,
    filteredProductCount: Int,
    hasNew: Boolean,
) {
    // The detail header appears only in "보관함" and only when something narrows the list:
    // selectedCategory "전체", expiryFilter "임박" and no search gives true, while "상비템" gives false
    // whatever the filters are.
    val showDetailHeader = viewMode == "보관함" &&
        (selectedCategory != "전체" || expiryFilter != "전체" || isSearching)
    // 보관함에서 특정 카테고리가 선택됐을 때만 헤더를 그 카테고리 톤으로 칠한다.
    val activeHeaderCat =
        if (viewMode == "보관함") Category.entries.firstOrNull { it.label == selectedCategory } else null
    // selectorAccentFor also receives null when nothing matches, and the result is still read for
    // the caption colour only when isCategoryThemed is true.
    val headerAccent = selectorAccentFor(activeHeaderCat)
    // This flag is true only when the mode is "보관함" and selectedCategory equals some Category
    // label exactly. It chooses the bottom padding, the caption colour and the segment track
    // colours below.
    val isCategoryThemed = activeHeaderCat != null
    val haptics = rememberHaptics()
    val compactCover = rememberIsCompactCover()
    // A compact cover narrows the side padding from 22.dp to 14.dp, and further down it narrows
    // each segment pill's padding from 11.dp to 8.dp.
    val headerHorizontalPad = if (compactCover) 14.dp else 22.dp
    // 접힌 커버의 상세 헤더에서만 세그먼트 이모지를 뗀다.
    val segEmoji = !(compactCover && showDetailHeader)
    // The bottom padding grows from 4.dp to 12.dp when the header takes a category's tone.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = headerHorizontalPad,
                top = 14.dp,
                end = headerHorizontalPad,
                bottom = if (isCategoryThemed) 12.dp else 4.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The caption uses the category accent ink only when themed; otherwise it uses green.
        Text(
            text = "MY PANTRY",
            color = if (isCategoryThemed) headerAccent.ink else green,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(5.dp))
        // SpaceBetween keeps the mode switch at the end. Because the chip row on the left is
        // weighted without fill, it gives up width before the switch does.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showDetailHeader) {
                // This lookup repeats activeHeaderCat's search, and the two agree here because
                // showDetailHeader already implies the "보관함" mode.
                val detailCategory = Category.entries.firstOrNull { it.label == selectedCategory }
                val accent = selectorAccentFor(detailCategory)
                // Branch order matters: a matched category wins over the expiry filter, so a
                // category with expiryFilter "임박" still shows that category. The last branch
                // covers search-only headers and labels that match no Category.
                val (emoji, label) = when {
                    detailCategory != null -> detailCategory.emoji to detailCategory.label
                    expiryFilter == "임박" -> "⏰" to "임박 전체"
                    expiryFilter == "경과" -> "⚠️" to "경과 전체"
                    else -> "📦" to "전체 통합"
                }
                // 칩이 길어져도 우측 세그먼트를 밀어내지 않도록 남는 폭에서만 커진다.
                Row(
                    modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 허브로 돌아가는 버튼.
                    Surface(
                        onClick = {
                            haptics.tick()
                            onBackToHub()
                        },
                        modifier = Modifier.size(38.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White,
                        shadowElevation = 1.5.dp,
                        border = BorderStroke(1.dp, Color(0xFFDCE4DF)),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text("←", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // 카테고리 칩 = 다른 카테고리로 바로 바꾸는 펼침 메뉴의 앵커.
                    Box {
                        // The open flag is remembered inside this Box. When showDetailHeader turns
                        // false the Box leaves composition, and the flag starts again at false the
                        // next time it appears.
                        var showCatMenu by remember { mutableStateOf(false) }
                        // The chevron turns from 0 to 180 degrees over 200 ms, following
                        // showCatMenu in both directions.
                        val chevronRot by animateFloatAsState(
                            targetValue = if (showCatMenu) 180f else 0f,
                            animationSpec = tween(200),
                            label = "catChevron",
                        )
                        // A tap toggles the menu, so a second tap on the chip closes it. While
                        // open, the border thickens from 1.1.dp to 1.4.dp and the shadow rises
                        // from 1.5.dp to 3.dp.
                        Surface(
                            onClick = {
                                haptics.tick()
                                showCatMenu = !showCatMenu
                            },
                            modifier = Modifier.height(38.dp),
                            shape = RoundedCornerShape(13.dp),
                            color = Color.White,
                            shadowElevation = if (showCatMenu) 3.dp else 1.5.dp,
                            border = BorderStroke(
                                if (showCatMenu) 1.4.dp else 1.1.dp,
                                if (showCatMenu) accent.ink.copy(alpha = 0.55f) else accent.border,
                            ),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(emoji, fontSize = 15.sp)
                                // Keeping the label to one line with an ellipsis lets long labels
                                // shrink inside the weighted row instead of wrapping and growing
                                // the 38.dp chip.
                                Text(
                                    label,
                                    color = accent.ink,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    "▾",
                                    color = accent.ink,
                                    fontSize = 13.sp,
                                    modifier = Modifier.rotate(chevronRot),
                                )
                            }
                        }
                        // The menu anchors to the enclosing Box, so it opens under the chip, 6.dp
                        // lower. Dismissing it only closes it and leaves the category unchanged.
                        DropdownMenu(
                            expanded = showCatMenu,
                            onDismissRequest = { showCatMenu = false },
                            modifier = Modifier.width(244.dp),
                            offset = DpOffset(0.dp, 6.dp),
                            shape = RoundedCornerShape(20.dp),
                            containerColor = Color(0xFFFCFCFA),
                            tonalElevation = 0.dp,
                            shadowElevation = 12.dp,
                            border = BorderStroke(1.dp, Color(0xFFDCE5DF)),
                        ) {
                            // Picking "전체" reports the change before closing the menu. If
                            // expiryFilter is also "전체" and no search is running, the next
                            // composition drops the detail header and the chip with it.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        "전체 ($totalProductCount)",
                                        fontWeight = if (selectedCategory == "전체") FontWeight.Bold else FontWeight.Normal,
                                    )
                                },
                                onClick = {
                                    haptics.tick()
                                    onCategoryChanged("전체")
                                    showCatMenu = false
                                },
                            )
                            // There is one item per Category entry, in declaration order. A
                            // category missing from categoryCounts shows "(0)" rather than
                            // failing.
                            Category.entries.forEach { cat ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            "${cat.emoji} ${cat.label} (${categoryCounts[cat] ?: 0})",
                                            fontWeight = if (cat.label == selectedCategory) FontWeight.Bold else FontWeight.Normal,
                                        )
                                    },
                                    onClick = {
                                        haptics.tick()
                                        onCategoryChanged(cat.label)
                                        showCatMenu = false
                                    },
                                )
                            }
                        }
                    }
                }
            } else {
                // This plain title appears whenever the detail header is off, which includes every
                // mode other than "보관함".
                Text(
                    "우리 집 보관함",
                    color = ink,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                )
            }

            // 보기 모드 세그먼트. 카테고리 톤 위에서는 반투명 흰 바탕을 쓴다.
            Surface(
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(13.dp),
                color = if (isCategoryThemed) Color.White.copy(alpha = 0.64f) else Color(0xFFEAECE9),
                border = BorderStroke(
                    1.dp,
                    if (isCategoryThemed) Color.White.copy(alpha = 0.88f) else Color(0xFFDFE2DD),
                ),
            ) {
                // The 3.dp inset keeps the white selected pill inside the 36.dp track so the
                // track's border stays visible around it.
                Row(
                    modifier = Modifier.fillMaxHeight().padding(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // These strings must match the viewMode comparisons elsewhere in this
                    // function. A viewMode outside this list leaves all three pills unselected.
                    listOf("보관함", "상비템", "날짜별").forEach { mode ->
                        val selected = viewMode == mode
                        // clip comes before background so the white fill is rounded. clickable
                        // comes before padding so the padded area is tappable too. Tapping the
                        // already selected mode still calls onViewModeChange.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                                .clickable { onViewModeChange(mode) }
                                .padding(horizontal = if (compactCover) 8.dp else 11.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The else branch stands for "날짜별", the only remaining entry in the
                            // list above.
                            val modeEmoji = when (mode) {
                                "보관함" -> "🧺"
                                "상비템" -> "🧂"
                                else -> "📅"
                            }
                            // The dot goes only on "날짜별" when hasNew is true, whether or not that
                            // mode is selected.
                            val newMark = if (hasNew && mode == "날짜별") " •" else ""
                            // On a compact cover with the detail header, segEmoji is false and the
                            // label reads "날짜별 •". Otherwise the same state reads "📅 날짜별 •".
                            Text(
                                (if (segEmoji) "$modeEmoji $mode" else mode) + newMark,
                                color = if (selected) ink else muted,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        // The branches are checked in order: view-mode messages first, then the no-detail case,
        // then the detail cases by filter.
        Text(
            when {
                viewMode == "상비템" -> "장보기 전 부족한 필수 양념과 식재료를 한눈에 확인해요"
                viewMode == "날짜별" -> "전체 ${totalProductCount}개 제품을 등록한 날짜별로 묶어 보여드려요"
                // Besides "보관함" with nothing narrowed, this branch also catches any viewMode
                // outside the three known modes, because showDetailHeader is false for those.
                !showDetailHeader -> "총 ${totalProductCount}개의 제품이 보관 중이에요 · 검색하거나 카테고리를 선택하세요"
                // leadDays is inserted directly, so leadDays 3 with 5 matches reads "전 카테고리 D-3 이내
                // 임박 제품 5개".
                selectedCategory == "전체" && expiryFilter == "임박" -> "전 카테고리 D-${leadDays} 이내 임박 제품 ${filteredProductCount}개"
                selectedCategory == "전체" && expiryFilter == "경과" -> "전 카테고리 기한 경과 제품 ${filteredProductCount}개"
                // This branch is reached with "전체" when the detail header comes from searching, or
                // from an expiryFilter other than "전체", "임박" or "경과".
                selectedCategory == "전체" -> "전체 보관함에서 조건에 맞는 ${filteredProductCount}개 제품"
                else -> "총 ${filteredProductCount}개의 ${selectedCategory} 제품이 표시되고 있어요"
            },
            color = muted,
            fontSize = 13.sp,
        )
    }
}
