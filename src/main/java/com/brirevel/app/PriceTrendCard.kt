/*
 * Shows a card that sends the user to look up and order a product through
 * PriceTracker.openCoupang. The Product overload flattens a Product into plain fields and picks a
 * photo, then delegates to the field-based overload. That overload asks PriceTracker.isAlcohol
 * whether the item is alcohol. If it is, the overload draws an in-store purchase notice and
 * returns early. Otherwise it draws a delivery badge, a thumbnail and an order button. Both
 * branches pass the same context and productName to openCoupang with a different source tag, and
 * both add the disclosure line only while PriceTracker.isPartnersActive is true.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.WineBar
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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

/**
 * 상품 가격 추적 카드.
 * 입력: Product (앞면 사진이 없으면 날짜 사진 사용) 또는 개별 필드.
 */
@Composable
fun PriceTrendCard(product: Product, modifier: Modifier = Modifier) {
    // ifBlank falls back to datePhoto when frontPhoto is empty or only whitespace. If both are
    // blank, photoPath stays blank and the thumbnail shows the category icon instead of a photo.
    PriceTrendCard(
        productName = product.name,
        category = product.category,
        subCategory = product.subCategory,
        note = product.note,
        photoPath = product.frontPhoto.ifBlank { product.datePhoto },
        modifier = modifier,
    )
}

/**
 * All optional fields default to empty strings, so a caller with only a name and category still
 * gets a card. A blank photoPath takes the icon-only thumbnail path.
 */
@Composable
fun PriceTrendCard(productName: String, category: Category, subCategory: String = "", note: String = "", photoPath: String = "", modifier: Modifier = Modifier) {
    // The context is read here during composition because LocalContext.current cannot be read
    // inside the onClick lambdas. Those lambdas run later, outside composition, and capture this
    // value.
    val context = LocalContext.current
    // The classification is cached and recomputed only when one of these four inputs changes.
    // photoPath and modifier are left out of the keys because isAlcohol does not take them.
    val isAlcohol = remember(productName, category, subCategory, note) {
        PriceTracker.isAlcohol(productName, category, subCategory, note)
    }
    // 식품은 로켓프레시 배지로 표시
    val isRocket = category == Category.FOOD

    // 주류는 온라인 구매 대신 매장 구매 안내 카드
    if (isAlcohol) {
        // This is the alcohol branch. It replaces the whole regular card rather than adding to it;
        // the return at the end of this block makes sure the second Surface is never emitted as
        // well.
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFFF9F7F5),
            border = BorderStroke(1.dp, Color(0xFFEFE9E4)),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Surface(modifier = Modifier.size(44.dp), shape = CircleShape, color = Color(0xFFF5EBE6)) {
                        Box(contentAlignment = Alignment.Center) { Icon(Icons.Rounded.WineBar, null, tint = Color(0xFF6B4A20)) }
                    }
                    // weight(1f) gives the text column whatever width is left after the 44dp icon
                    // and the 14dp gap. This lets the long notice wrap inside the row instead of
                    // pushing past the card edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("주류 보관 품목", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(2.dp))
                        Text("주류는 관련 법령상 온라인 배송 구매가 제한된 품목으로, 가까운 매장(편의점/마트)에서 구매하실 수 있어요.", color = muted, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                }
                // The outlined button still calls openCoupang with the product name. Only the
                // third argument, "alcohol_override", differs from the regular button's "pantry".
                OutlinedButton(
                    onClick = { PriceTracker.openCoupang(context, productName, "alcohol_override") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, Color(0xFFDAD4CE)),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Icon(Icons.Rounded.LocationOn, null, tint = Color(0xFF6B4A20), modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(5.dp))
                    Text("가까운 매장에서 가격 보기", color = Color(0xFF6B4A20), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // The commission disclosure appears only while the flag is true. It is repeated in
                // the regular branch, so each branch that links out carries its own copy.
                if (PriceTracker.isPartnersActive) {
                    Text("이 링크는 쿠팡 파트너스 활동의 일환으로, 이에 따른 일정액의 수수료를 제공받습니다.", color = muted, fontSize = 10.sp, lineHeight = 14.sp)
                }
            }
        }
        // The early return ends composition for alcohol items. Without it, the regular card would
        // be drawn under the notice.
        return
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFFFAFCF8),
        border = BorderStroke(1.dp, Color(0xFFE2EBE0)),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The badge colour and label come from isRocket. For example, Category.FOOD gives
                // a green badge with both delivery labels, while any other category gives a blue
                // badge with a single label.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (isRocket) Color(0xFFE8F5E9) else Color(0xFFE3F2FD),
                ) {
                    Text(
                        text = if (isRocket) "\uD83E\uDD66 로켓프레시 · 로켓배송" else "\uD83D\uDE80 로켓배송",
                        color = if (isRocket) Color(0xFF2E7D32) else Color(0xFF1565C0),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
                Text("쿠팡 빠른 재구매", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, Color(0xFFE8ECE5)),
                    modifier = Modifier.size(60.dp),
                ) {
                    // A blank path skips PhotoPreview entirely. When a path is present,
                    // PhotoPreview receives the same centred 32dp category icon as its trailing
                    // content lambda. This keeps the fallback visually identical to the else
                    // branch.
                    if (photoPath.isNotBlank()) {
                        PhotoPreview(photoPath, Modifier.fillMaxSize(), contentDescription = productName, contentScale = ContentScale.Crop) {
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                CategoryIcon(category, 32.dp, emojiFontSize = 26.sp)
                            }
                        }
                    } else {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            CategoryIcon(category, 32.dp, emojiFontSize = 26.sp)
                        }
                    }
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A long product name is cut to one line with an ellipsis, so it cannot crowd
                    // out the description text beside the 60dp thumbnail.
                    Text(productName, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("단품·묶음 옵션별 실시간 판매가를 쿠팡에서 바로 확인하고 주문할 수 있어요.", color = muted, fontSize = 12.sp, lineHeight = 16.sp)
                }
            }
            // This is the main action for non-alcohol items. It is tagged "pantry" so openCoupang
            // receives a different source than the alcohol branch's button.
            Button(
                onClick = { PriceTracker.openCoupang(context, productName, "pantry") },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B64DA)),
            ) {
                Text("쿠팡에서 확인하고 주문", color = Color.White, fontWeight = FontWeight.Bold)
            }

            // This is the same conditional disclosure as in the alcohol branch, placed under the
            // order button.
            if (PriceTracker.isPartnersActive) {
                Text("이 링크는 쿠팡 파트너스 활동의 일환으로, 이에 따른 일정액의 수수료를 제공받습니다.", color = muted, fontSize = 10.sp, lineHeight = 14.sp)
            }
        }
    }
}
