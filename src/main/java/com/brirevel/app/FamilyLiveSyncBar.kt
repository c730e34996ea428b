/*
 * Draws one full-width status bar from three shared state streams: the realtime sync UI state, the
 * offline queue's pending count and the network online flag. Each recomposition first derives
 * hasPending and isLiveConnected. Every colour, badge, subtitle and button label is then a
 * priority-ordered when over those values, so the first matching branch wins. One infinite
 * transition feeds a spin angle and a pulse alpha, which are applied only while syncing or live.
 * The left area calls the family-settings callback, and the right button asks FamilyRealtimeSync
 * for an immediate sync.
 */
package com.brirevel.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 가족 + 실시간 동기화가 한 몸으로 정리된 통합 상단바.
 * - 좌: 가족 이름 + 라이브 연결 상태 + 접속 인원 (탭하면 가족관리 진입)
 * - 우: 지금 가족과 동기화 맞추기 (미전송 변경이 있으면 강조 표시)
 */
@Composable
fun FamilyLiveSyncBar(
    family: FamilyGroup,
    onOpenFamilySettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is captured during composition because the button's onClick lambda runs later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Each collectAsState subscription recomposes the whole bar whenever its flow emits, so all
    // derived values below are recomputed together.
    val liveState by FamilyRealtimeSync.uiState.collectAsState()
    val pendingCount by OfflineMutationQueue.pendingCountFlow.collectAsState()
    val isNetworkOnline by NetworkMonitor.isOnline.collectAsState()

    val hasPending = pendingCount > 0
    // Live needs both conditions, so a stale sseConnected of true while the device is offline
    // still counts as not live.
    val isLiveConnected = isNetworkOnline && liveState.sseConnected

    // ── 동기화 아이콘 회전 + 상태 점 깜빡임 애니메이션 ──
    val transition = rememberInfiniteTransition(label = "familySyncAnim")
    // The spin runs continuously, but it is only applied to the icon while isSyncing is true. One
    // turn takes 850 ms, and the Restart jump from 360 to 0 is visually seamless.
    val spinAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(850, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "syncSpin"
    )
    // With Reverse, the alpha goes 0.45 to 1 and back, each leg taking 1100 ms, so one full pulse
    // lasts 2200 ms.
    val dotPulse by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "dotPulse"
    )

    // Highlight outranks pending. For example, liveStatusHighlight true with pendingCount 3 still
    // shows the highlight background. Colour changes fade over 300 ms instead of snapping.
    val barBackground by animateColorAsState(
        targetValue = when {
            liveState.liveStatusHighlight -> Color(0xFFE4F4EC)
            hasPending -> Color(0xFFFFF8ED)
            else -> Color(0xFFF2F7F4)
        },
        animationSpec = tween(300), label = "barBg"
    )
    // Unlike the background, the border has a separate connected-only case, so a live bar with
    // nothing pending gets its own border colour.
    val barBorder by animateColorAsState(
        targetValue = when {
            liveState.liveStatusHighlight -> Color(0xFF2E8B57)
            hasPending -> Color(0xFFF59E0B)
            isLiveConnected -> Color(0xFFC8DED3)
            else -> Color(0xFFDCE2DE)
        },
        animationSpec = tween(300), label = "barBorder"
    )
    // Pending or offline is checked before connection. A live bar with 1 pending change therefore
    // shows the warning dot, not the connected dot.
    val liveDotColor = when {
        hasPending || !isNetworkOnline -> Color(0xFFF59E0B)
        isLiveConnected -> Color(0xFF16A34A)
        else -> Color(0xFF6B8E7B)
    }

    // Offline outranks syncing. While live, an onlineCount of 3 yields "3명 동시 접속", while an
    // onlineCount of 1 falls through to "실시간 연결됨".
    val badgeLabel = when {
        !isNetworkOnline -> "오프라인 대기"
        liveState.isSyncing -> "동기화 중"
        isLiveConnected && liveState.onlineCount >= 2 -> "${liveState.onlineCount}명 동시 접속"
        isLiveConnected -> "실시간 연결됨"
        else -> "자동 동기화 켜짐"
    }
    val subtitleText = when {
        // liveState is a delegated local, so Kotlin cannot smart-cast liveStatusMessage after the
        // null check. The !! re-reads it through the State.
        liveState.liveStatusMessage != null -> liveState.liveStatusMessage!!
        liveState.isSyncing -> "🔄 가족 냉장고와 최신 상태를 맞추는 중..."
        hasPending && !isNetworkOnline -> "⚡ 미전송 ${pendingCount}건 · 인터넷 연결 시 자동 반영"
        hasPending -> "🟠 미전송 변경 ${pendingCount}건 · 우측 버튼으로 즉시 반영"
        else -> buildString {
            append("가족 ${family.members.size}명 공유 중")
            if (isLiveConnected && liveState.onlineCount >= 2 && liveState.onlineMembers.isNotEmpty()) {
                append(" (${liveState.onlineMembers.joinToString(", ")})")
            } else if (liveState.lastSyncTimeText.isNotBlank()) {
                append(" · 확인 ${liveState.lastSyncTimeText}")
            }
        }
    }

    val shape = RoundedCornerShape(16.dp)
    // The border thickens to 1.4 dp in exactly the two cases where the border colour is also the
    // strongest.
    val barStroke = BorderStroke(if (hasPending || liveState.liveStatusHighlight) 1.4.dp else 1.dp, barBorder)

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = barBackground,
        border = barStroke,
    ) {
        // SpaceBetween, together with weight(1f) on the left Row, lets the left side take the
        // remaining width and pins the sync button to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ── 좌측: 가족 그룹명 + 라이브 상태 텍스트 (탭 = 가족관리) ──
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onOpenFamilySettings)
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot pulses only while live. In every other state it is drawn at full
                // opacity, so a warning dot never fades.
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .background(
                            color = liveDotColor.copy(alpha = if (isLiveConnected) dotPulse else 1f),
                            shape = CircleShape
                        )
                )
                Spacer(Modifier.width(9.dp))
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets a long family name ellipsize while the badge beside it
                        // keeps its full width.
                        Text(
                            "🏠 ${family.name}",
                            color = ink,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // The badge background follows the same priority as the status dot:
                        // pending or offline first, then multi-user live, then single live.
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = when {
                                hasPending || !isNetworkOnline -> Color(0xFFFEF3C7)
                                isLiveConnected && liveState.onlineCount >= 2 -> Color(0xFFDCFCE7)
                                isLiveConnected -> Color(0xFFE6F4EC)
                                else -> Color(0xFFE8ECE9)
                            }
                        ) {
                            Text(
                                text = badgeLabel,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.5.dp),
                                color = if (hasPending || !isNetworkOnline) Color(0xFFB45309)
                                else if (isLiveConnected) Color(0xFF15803D) else muted,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    // The subtitle colour prefers highlight, then pending, then muted. SemiBold
                    // marks either an explicit status message or pending changes.
                    Text(
                        text = subtitleText,
                        color = if (liveState.liveStatusHighlight) Color(0xFF166534)
                                else if (hasPending) Color(0xFFB45309) else muted,
                        fontSize = 11.sp,
                        fontWeight = if (liveState.liveStatusMessage != null || hasPending) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // ── 우측: [지금 동기화 맞추기] 버튼 ──
            Surface(
                onClick = { FamilyRealtimeSync.triggerManualSync(context) },
                shape = RoundedCornerShape(10.dp),
                color = if (hasPending) Color(0xFFF59E0B) else Color.White,
                shadowElevation = if (hasPending) 1.dp else 0.dp,
                border = BorderStroke(1.dp, if (hasPending) Color(0xFFD97706) else Color(0xFFCBDAD2))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // spinAngle is read inside the graphicsLayer lambda, so the state read is
                    // deferred to the layer phase and each frame updates only the rotation instead
                    // of recomposing the bar.
                    Icon(
                        imageVector = Icons.Outlined.Sync,
                        contentDescription = "지금 가족과 동기화 맞추기",
                        tint = if (hasPending) Color.White else green,
                        modifier = Modifier
                            .size(14.dp)
                            .graphicsLayer { rotationZ = if (liveState.isSyncing) spinAngle else 0f }
                    )
                    // Syncing outranks pending here, so a sync in progress shows "맞추는 중" even with
                    // queued changes, while the button's colours still follow hasPending.
                    Text(
                        text = when {
                            liveState.isSyncing -> "맞추는 중"
                            hasPending -> "대기 ${pendingCount}건"
                            else -> "동기화"
                        },
                        color = if (hasPending) Color.White else green,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
