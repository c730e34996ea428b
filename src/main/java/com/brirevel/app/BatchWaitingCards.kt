/*
 * Renders the batch-analysis screen pieces: a card that shows one draft item in one of three
 * states, a photo tile for its front and date images, and a completion dialog. The card picks its
 * state from the caller's isCurrentlyAnalyzing flag and from whether the item already holds a name
 * or an expiry, and the analyzing flag takes precedence. The card lays out two
 * BatchWaitingPhotoBox tiles and forwards taps on them to onInspectPhoto with the photo path and a
 * title built from the item's position. glowAlpha passes unchanged from the card into the lime
 * outlines of the analyzing panel and the tiles, so the caller controls their opacity. The dialog
 * holds no state and only reports the user's choice through its two callbacks.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 배치 AI 분석 대기 / 분석 중 / 판독 완료 상태를 하나의 카드에서 시각화.
 * @param index 0-based 배치 순번
 * @param item 현재 초안 데이터
 * @param isCurrentlyAnalyzing 이 항목이 지금 AI 분석 진행 중인지
 */
@Composable
fun BatchWaitingItemCard(
        index: Int,
        item: BatchDraftItem,
        isCurrentlyAnalyzing: Boolean,
        useCloud: Boolean = true,
        glowAlpha: Float,
        onInspectPhoto: (path: String, title: String) -> Unit,
) {
    // An item counts as read once either field is present, so a name alone with a null expiry, or
    // an expiry alone with a blank name, is enough to switch the card to the completed look.
    val isExtracted = item.expiry != null || item.name.isNotBlank()
    val cardShape = RoundedCornerShape(18.dp)
    // The border color follows the same priority as the status badge below: analyzing first, then
    // extracted, then the neutral waiting color. An item that is analyzing and already has a name
    // still gets the analyzing border.
    val borderColor =
            when {
                isCurrentlyAnalyzing -> green
                isExtracted -> lime.copy(alpha = 0.8f)
                else -> Color(0xFFE0E6E0)
            }

    // The analyzing item gets a 4.dp shadow and a 2.dp border instead of 1.dp each, so it stands
    // out from cards that are not being analyzed.
    Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = cardShape,
            color = Color.White,
            shadowElevation = if (isCurrentlyAnalyzing) 4.dp else 1.dp,
            border =
                    BorderStroke(
                            if (isCurrentlyAnalyzing) 2.dp else 1.dp,
                            borderColor
                    )
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // 제목 줄 (항목 번호 + 제품명 + 상태 뱃지)
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f makes this left group take whatever width the status badge leaves, so
                // a long product name is ellipsized instead of pushing the badge off the card.
                Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = if (isCurrentlyAnalyzing) green else green.copy(alpha = 0.12f)
                    ) {
                        // The display number is 1-based: index 0 shows #1 and index 4 shows #5.
                        // While analyzing, the chip switches to a solid fill with white text.
                        Text(
                                "#${index + 1}",
                                modifier =
                                        Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                color = if (isCurrentlyAnalyzing) Color.White else green,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.ExtraBold
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank name falls back to a numbered placeholder built from the same
                        // 1-based index, so the title line is never empty.
                        Text(
                                text = item.name.ifBlank { "제품 #${index + 1}" },
                                color = Color(0xFF1A261E),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                        )
                        // The secondary line is built only from the parts that exist. With
                        // subtitle "snack" and an expiry it reads "snack · 기한: <expiry>". With a
                        // blank subtitle only the expiry part remains, and with neither part the
                        // Text is skipped, so no empty line takes up space.
                        if (item.subtitle.isNotBlank() || item.expiry != null) {
                            Text(
                                    listOfNotNull(
                                            item.subtitle.takeIf { it.isNotBlank() },
                                            item.expiry?.let { "기한: $it" }
                                    )
                                            .joinToString(" · "),
                                    color = green,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }

                // 아이템별 독립 분석 상태 뱃지
                Surface(
                        shape = RoundedCornerShape(10.dp),
                        color =
                                when {
                                    // The badge has three exclusive branches that match the
                                    // content below. Analyzing wins even if data is already
                                    // extracted, then the completed state, then the waiting label
                                    // on the canvas color.
                                    isCurrentlyAnalyzing -> green
                                    isExtracted -> lime.copy(alpha = 0.35f)
                                    else -> canvas
                                },
                        shadowElevation = if (isCurrentlyAnalyzing) 2.dp else 0.dp,
                        border =
                                if (isCurrentlyAnalyzing)
                                        BorderStroke(1.2.dp, lime.copy(alpha = 0.8f))
                                    else null
                ) {
                    Row(
                            modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The spinner has no progress value, so it spins indefinitely for as long
                        // as this item is the one being analyzed.
                        if (isCurrentlyAnalyzing) {
                            CircularProgressIndicator(
                                    modifier = Modifier.size(13.dp),
                                    color = lime,
                                    strokeWidth = 2.dp,
                            )
                            Text(
                                    "분석 진행 중...",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.ExtraBold
                            )
                        } else if (isExtracted) {
                            Icon(
                                    Icons.Outlined.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = green
                            )
                            Text(
                                    "판독 완료",
                                    color = green,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                            )
                        } else {
                            // The waiting state uses the muted color and a slightly smaller
                            // 11.5.sp font than the other two badge labels.
                            Text(
                                    "대기 중 ⏳",
                                    color = muted,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // 분석 중 전용 시각화 패널
            if (isCurrentlyAnalyzing) {
                // This panel appears only for the analyzing item. Its border alpha comes straight
                // from glowAlpha, so changing that value between recompositions changes the
                // outline's opacity.
                Spacer(Modifier.height(10.dp))
                Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFF0F2B1D),
                        border = BorderStroke(1.5.dp, lime.copy(alpha = glowAlpha)),
                        shadowElevation = 4.dp
                ) {
                    Row(
                            modifier =
                                    Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // The Box stacks the 36.dp spinner and the 18.dp icon on the same center,
                        // so the icon sits inside the spinning ring. The 38.dp box leaves 1.dp of
                        // room on each side of the ring.
                        Box(
                                modifier = Modifier.size(38.dp),
                                contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                    modifier = Modifier.size(36.dp),
                                    color = lime,
                                    strokeWidth = 3.2.dp,
                                    trackColor = lime.copy(alpha = 0.2f)
                            )
                            Icon(
                                    Icons.Outlined.AutoAwesome,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = lime
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            // useCloud only switches the wording between the cloud message and the
                            // on-device text-reading message. Nothing else on the card depends on
                            // it.
                            Text(
                                    if (useCloud) "⚡ Gemini AI가 이 제품을 판독하고 있어요!"
                                    else "📱 휴대폰에서 이 제품의 글자를 읽고 있어요!",
                                    color = Color.White,
                                    fontSize = 14.5.sp,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = (-0.3).sp
                            )
                            Spacer(Modifier.height(3.dp))
                            // The front-only wording appears only when the date step was skipped
                            // and no date photo exists. If dateSkipped is true but a date photo
                            // path is still set, the two-photo message is shown.
                            Text(
                                    if (item.dateSkipped && item.datePhoto.isBlank()) {
                                        "앞면 표지 사진에서 제품명과 분류를 분석 중..."
                                    } else {
                                        "앞면 사진(제품명)과 날짜 사진(소비기한)을 동시에 분석 중..."
                                    },
                                    color = Color(0xFFA7D8BE),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            } else {
                // 분석 완료 상태는 가볍게 한 줄로 노출 (항목별)
                if (isExtracted) {
                    // The one-line summary appears for any extracted item that is not currently
                    // being analyzed.
                    Spacer(Modifier.height(8.dp))
                    Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = lime.copy(alpha = 0.22f),
                            border = BorderStroke(1.dp, green.copy(alpha = 0.35f))
                    ) {
                        Row(
                                modifier =
                                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(
                                    Icons.Outlined.CheckCircle,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = green
                            )
                            // Each part has its own fallback because isExtracted needs only one
                            // field. An item with a name but a null expiry shows the confirmed
                            // placeholder for the date. An item with an expiry but a blank name
                            // shows the extracted-name placeholder.
                            Text(
                                    "판독 완료: ${item.name.ifBlank { "제품명 추출됨" }} · 기한: ${item.expiry?.toString() ?: "확인됨"}",
                                    color = green,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // This gap is applied in every state, whether or not a panel or summary precedes the
            // thumbnails.
            Spacer(Modifier.height(10.dp))

            // 사진 썸네일 2장 — 아이템별로 분리 표시 (탭 → 사진 확대)
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
            ) {
                // Each tile fills half the row through weight(1f). The tap callback builds a title
                // with the same 1-based number, so index 1 gives "제품 #2 앞면 (제품명)".
                BatchWaitingPhotoBox(
                        photoPath = item.frontPhoto,
                        badgeLabel = "🏷️ 앞면 (제품명)",
                        emptyLabel = "앞면 사진 없음",
                        isCurrentlyAnalyzing = isCurrentlyAnalyzing,
                        glowAlpha = glowAlpha,
                        modifier = Modifier.weight(1f),
                        onClick = { onInspectPhoto(item.frontPhoto, "제품 #${index + 1} 앞면 (제품명)") }
                )
                // The empty date tile shows why it is empty: a skipped date step gets the skip
                // label, and otherwise the plain no-photo label appears. A tap forwards
                // item.datePhoto, and the tile only allows a tap when that path is not blank.
                BatchWaitingPhotoBox(
                        photoPath = item.datePhoto,
                        badgeLabel = "📅 유통기한",
                        emptyLabel =
                                if (item.dateSkipped) "⏭ 기한 생략 (표지 판독)"
                                else "유통기한 사진 없음",
                        isCurrentlyAnalyzing = isCurrentlyAnalyzing,
                        glowAlpha = glowAlpha,
                        modifier = Modifier.weight(1f),
                        onClick = { onInspectPhoto(item.datePhoto, "제품 #${index + 1} 유통기한") }
                )
            }
        }
    }
}

/**
 * Shows one photo tile at a fixed 156.dp height. When photoPath is set, it shows a cropped preview
 * with a zoom icon and a caption badge; otherwise it shows the centered emptyLabel.
 * isCurrentlyAnalyzing and glowAlpha only change the outline and add the centered overlay.
 */
@Composable
private fun BatchWaitingPhotoBox(
        photoPath: String,
        badgeLabel: String,
        emptyLabel: String,
        isCurrentlyAnalyzing: Boolean,
        glowAlpha: Float,
        modifier: Modifier = Modifier,
        onClick: () -> Unit
) {
    // clip comes before background, border and clickable, so the fill and the press ripple stay
    // inside the rounded 12.dp corners. clickable is disabled when the path is blank, so an empty
    // tile never calls onClick.
    Box(
            modifier =
                    modifier
                            .height(156.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(canvas)
                            .border(
                                    if (isCurrentlyAnalyzing) 2.dp else 1.dp,
                                    if (isCurrentlyAnalyzing) lime.copy(alpha = glowAlpha)
                                    else Color(0xFFE6ECE6),
                                    RoundedCornerShape(12.dp)
                            )
                            .clickable(enabled = photoPath.isNotBlank(), onClick = onClick),
            contentAlignment = Alignment.TopStart
    ) {
        if (photoPath.isNotBlank()) {
            // The preview fills the whole tile with Crop scaling, so the image covers the tile and
            // any overflow is cut off. badgeLabel also serves as its content description.
            PhotoPreview(
                    path = photoPath,
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = badgeLabel,
                    maxSize = 700,
                    contentScale = ContentScale.Crop
            )
            // 우상단 확대 아이콘 (탭하면 확대됨)
            Surface(
                    modifier = Modifier.align(Alignment.TopEnd),
                    shape = RoundedCornerShape(bottomStart = 10.dp),
                    color = Color.Black.copy(alpha = 0.6f)
            ) {
                Icon(
                        Icons.Outlined.Fullscreen,
                        contentDescription = "사진 확대",
                        modifier = Modifier.size(22.dp).padding(2.dp),
                        tint = Color.White
                )
            }
            // The caption rounds only its topEnd corner, which mirrors the zoom icon's single
            // bottomStart corner at the opposite side.
            Surface(
                    modifier = Modifier.align(Alignment.BottomStart),
                    shape = RoundedCornerShape(topEnd = 10.dp),
                    color = Color.Black.copy(alpha = 0.68f)
            ) {
                Text(
                        badgeLabel,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                )
            }
            
            // 이 사진이 현재 AI 분석 중인 것임을 나타내는 중앙 글로우 오버레이
            if (isCurrentlyAnalyzing) {
                // Children of a Box draw in declaration order, so this overlay, added last, is
                // drawn over the photo preview.
                Surface(
                        modifier = Modifier.align(Alignment.Center),
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xFF0F2B1D).copy(alpha = 0.88f),
                        shadowElevation = 4.dp,
                        border = BorderStroke(1.2.dp, lime.copy(alpha = glowAlpha))
                ) {
                    Row(
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Box(
                                modifier =
                                        Modifier.size(7.dp)
                                                .clip(CircleShape)
                                                .background(lime)
                        )
                        Text(
                                "분석 중",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        } else {
            // Empty tiles skip the zoom icon, the caption and the analyzing overlay. Only the
            // border still reflects isCurrentlyAnalyzing.
            Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
            ) {
                Text(emptyLabel, color = muted, fontSize = 12.sp)
            }
        }
    }
}

/** 모든 배치 분석 완료 후 보여줄 다이얼로그 ("등록할 제품 확인하기") */
@Composable
fun BatchCompleteConfirmDialog(
        count: Int,
        onConfirmReview: () -> Unit,
        onDismiss: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same callback as the close
    // button, so both paths reach the caller identically. count is only displayed and never
    // checked, so a count of 0 still produces the completion message.
    AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                        onClick = onConfirmReview,
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = green)
                ) {
                    // The count is shown in the button label, so count 3 gives "등록할 제품 확인하기 (3개)".
                    Text(
                            "등록할 제품 확인하기 (${count}개)",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text("닫기", color = muted)
                }
            },
            icon = {
                Icon(
                        Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        tint = green
                )
            },
            title = { Text("판독 완료", fontWeight = FontWeight.Bold) },
            text = {
                Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The body repeats the same count in the summary sentence, so the label and
                    // the body always agree.
                    Text(
                            "총 ${count}개 제품의 제품명과 유통기한 판독이 모두 완료되었습니다.",
                            color = ink,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(10.dp))
                    // The hint box uses the canvas color with muted text, which sets it apart from
                    // the summary sentence above, drawn in ink.
                    Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = canvas
                    ) {
                        Text(
                                "제품명과 유통기한을 확인한 뒤 등록해 주세요.",
                                modifier = Modifier.padding(12.dp),
                                color = muted,
                                fontSize = 12.sp
                        )
                    }
                }
            }
    )
}
