/*
 * Shows a full-height modal bottom sheet that offers to rebuy a product which was just cleared
 * from the list, either used up or thrown out after expiry. It derives three values from the
 * prompt's product: whether it counts as alcohol, whether it is food, and which photo to show. A
 * status row with an undo control comes first, then a product summary row. Below that sits either
 * an alcohol notice card with an outlined button or a primary buy button. Both buttons call
 * PriceTracker.openCoupang and then onDismiss, while the undo control calls only onUndo, so
 * closing the sheet after an undo is left to the caller.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 재구매 안내를 화면 하단에 띄우는 바텀시트.
@Composable
fun RepurchaseBottomSheet(
    prompt: RepurchasePrompt,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read here during composition because a CompositionLocal cannot be read inside the onClick
    // lambdas, which later hand this context to openCoupang.
    val context = LocalContext.current
    // Both feedback kinds are used below: confirm goes with the undo control and the main buy
    // button, and tick goes with the alcohol card's button.
    val haptics = rememberHaptics()
    val product = prompt.product
    // 주류면 배송 칩과 쿠팡 구매 버튼 대신 오프라인 구매 안내를 보인다.
    val isAlcohol = remember(product.name, product.category, product.subCategory, product.note) {
        // Because the remember is keyed on name, category, subCategory and note, a change to any
        // one of them re-runs the check, and other recompositions reuse the cached result.
        PriceTracker.isAlcohol(product.name, product.category, product.subCategory, product.note)
    }
    // 식품이면 로켓프레시, 그 외는 로켓배송 칩을 단다.
    val isRocketFresh = product.category == Category.FOOD
    // 정면 사진이 없으면 날짜 사진을 쓰고, 둘 다 없으면 카테고리 아이콘을 보인다.
    val photoPath = product.frontPhoto.ifBlank { product.datePhoto }
    // With skipPartiallyExpanded set to true, the sheet opens straight to its full content height
    // and never rests half-open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe down or a tap on the scrim only calls onDismiss, so the caller must stop composing
    // this sheet for it to actually go away.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        containerColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // navigationBarsPadding lifts the bottom buttons clear of the system navigation bar, and
        // spacedBy gives every child the same 14dp gap.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 상태 칩(좌)과 되돌리기 버튼(우).
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // wasExpired picks the chip's label, background and text colour together, so
                // expired items get the coral style and consumed items get the green one.
                Surface(shape = RoundedCornerShape(999.dp), color = if (prompt.wasExpired) Color(0xFFFEECE7) else Color(0xFFEAF5EE)) {
                    Text(
                        if (prompt.wasExpired) "🗑️ 기한 경과 정리 완료" else "😋 소비 완료로 정리됨",
                        Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = if (prompt.wasExpired) coral else green,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // 누르면 방금 한 정리를 되돌린다.
                Surface(
                    onClick = { haptics.confirm(); onUndo() },
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFFF3F5F4),
                    border = BorderStroke(1.dp, Color(0xFFE1E6E3)),
                ) {
                    // In the click handler above, confirm feedback fires before onUndo, and the
                    // sheet itself is not dismissed by this control.
                    Text(
                        "✕",
                        Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
            // Holds a fixed 54dp thumbnail and a text column that takes whatever width is left
            // after the 13dp gap.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Everything inside this 54dp square fills it, so photos are cropped to the square
                // rather than letterboxed.
                Surface(
                    Modifier.size(54.dp),
                    shape = RoundedCornerShape(15.dp),
                    color = Color(0xFFF6F8F6),
                    border = BorderStroke(1.dp, Color(0xFFE6ECE7)),
                ) {
                    // photoPath is frontPhoto unless that is blank, including whitespace only. For
                    // example, a blank frontPhoto with datePhoto "a.jpg" gives "a.jpg", and if
                    // both are blank the path is empty and the else branch draws the icon. The
                    // lambda passed to PhotoPreview holds the same centred CategoryIcon as the
                    // else branch.
                    if (photoPath.isNotBlank()) {
                        PhotoPreview(
                            photoPath,
                            Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            contentDescription = product.name,
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CategoryIcon(product.category, size = 30.dp, emojiFontSize = 24.sp)
                            }
                        }
                    } else {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CategoryIcon(product.category, size = 30.dp, emojiFontSize = 24.sp)
                        }
                    }
                }
                // weight(1f) makes this column take all the space the thumbnail leaves, which is
                // what lets the ellipsis settings on its texts take effect.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // This line ellipsizes instead of wrapping, so the summary row keeps a steady
                    // height next to the thumbnail.
                    Text(
                        if (prompt.wasExpired) "새 제품으로 다시 채워둘까요?" else "다 드신 제품, 바로 채워둘까요?",
                        color = ink,
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // 제품명과 배송 칩을 한 줄에 둔다. 남는 폭은 제품명이 차지하고 길면 말줄임한다.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // In a Row, weighted children are measured after the others, so the
                        // delivery chip gets its natural width first and the name gets the rest.
                        // When isAlcohol is true there is no chip, and the name spans the full
                        // width.
                        Text(
                            product.name,
                            color = muted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // 배송 칩은 주류가 아닐 때만 단다.
                        if (!isAlcohol) {
                            // isRocketFresh is true only when category is exactly Category.FOOD.
                            // It sets the chip's label, background and text colour together, and
                            // every other category gets the alternate set.
                            Surface(shape = RoundedCornerShape(6.dp), color = if (isRocketFresh) Color(0xFFE8F5E9) else Color(0xFFE3F2FD)) {
                                // softWrap = false keeps the chip label on one line, so a long
                                // product name cannot squeeze it into wrapping.
                                Text(
                                    if (isRocketFresh) "로켓프레시" else "로켓배송",
                                    Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = if (isRocketFresh) Color(0xFF2E7D32) else Color(0xFF1565C0),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    softWrap = false,
                                )
                            }
                        }
                    }
                }
            }
            // Exactly one of the two purchase controls appears. Both pass product.name to
            // openCoupang and then call onDismiss, so the sheet closes once the link is opened.
            // The alcohol path always passes "alcohol_override_sheet". The other path passes
            // "quick_delete_sheet" when prompt.fromDirectDelete is true and
            // "detail_repurchase_sheet" otherwise.
            if (isAlcohol) {
                // 주류 — 법령상 온라인 배송 제한 안내와 가까운 구매처 버튼.
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFFF9F7F5),
                    border = BorderStroke(1.dp, Color(0xFFEFE9E4)),
                ) {
                    // Stacks the explanation row above a full-width button, with 10dp between them
                    // and 14dp of inner padding.
                    Column(
                        Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Fixed 36dp circle; the 9dp padding leaves the icon 18dp across.
                            Surface(
                                Modifier.size(36.dp),
                                shape = CircleShape,
                                color = Color(0xFFF5EBE6),
                            ) {
                                Icon(
                                    Icons.Outlined.Security,
                                    null,
                                    Modifier.padding(9.dp),
                                    tint = Color(0xFFB45309),
                                )
                            }
                            // weight(1f) lets the notice wrap across several lines beside the icon
                            // instead of pushing the icon out.
                            Text(
                                "주류는 법령상 온라인 배송이 제한되어 가까운 마트·편의점에서 구매하실 수 있어요.",
                                Modifier.weight(1f),
                                color = muted,
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                            )
                        }
                        // Uses tick rather than confirm feedback and still opens a link for
                        // product.name, under its own tag string.
                        OutlinedButton(
                            onClick = {
                                haptics.tick()
                                PriceTracker.openCoupang(context, product.name, "alcohol_override_sheet")
                                onDismiss()
                            },
                            Modifier.fillMaxWidth().heightIn(min = 44.dp),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, Color(0xFFDAD4CE)),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                        ) {
                            // Button content lays out as a row, so the icon, the 7dp spacer and
                            // the label sit side by side, all in the same brown tint.
                            Icon(Icons.Outlined.Storefront, null, Modifier.size(16.dp), tint = Color(0xFFB45309))
                            Spacer(Modifier.width(7.dp))
                            Text("가까운 구매처 보기", color = Color(0xFFB45309), fontWeight = FontWeight.Black, fontSize = 12.5.sp)
                        }
                    }
                }
            } else Button(
                onClick = {
                    haptics.confirm()
                    PriceTracker.openCoupang(
                        context,
                        product.name,
                        if (prompt.fromDirectDelete) "quick_delete_sheet" else "detail_repurchase_sheet",
                    )
                    onDismiss()
                },
                Modifier.fillMaxWidth().heightIn(min = 50.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B64DA), contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 13.dp),
            ) {
                // Same icon, spacer and label row pattern as the alcohol button, with a larger
                // icon and gap to match the taller 50dp minimum height.
                Icon(Icons.Outlined.ShoppingBag, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("재구매 버튼 클릭해 미리 뽑아두기", fontWeight = FontWeight.Black, fontSize = 13.sp)
            }
            // 쿠팡 파트너스 수수료 고지.
            if (PriceTracker.isPartnersActive) {
                // Placed after the if/else, so the disclosure appears under whichever purchase
                // control is shown, but only while PriceTracker.isPartnersActive is true.
                Text(
                    "이 링크는 쿠팡 파트너스 활동의 일환으로, 이에 따른 일정액의 수수료를 제공받습니다.",
                    color = muted,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                )
            }
            // Calls onDismiss directly, the same as a swipe down, with no haptic feedback and no
            // link.
            TextButton(
                onClick = onDismiss,
                Modifier.fillMaxWidth().heightIn(min = 40.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text("이 허브 알림은 달지 않기", color = muted, fontWeight = FontWeight.Black)
            }
        }
    }
}
