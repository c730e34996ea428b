/*
 * Renders the signed-in account screen as a series of cards placed directly into the caller's
 * layout. The series is an optional re-login prompt for an expired session, a profile summary, a
 * social-link manager for three providers, the sync section, and a logout/delete card.
 * AccountSignedInSections reads everything from one AccountProfile and holds no state of its own.
 * Each user action is passed out through a caller-supplied callback, and every button here is
 * disabled while busy is true. SocialLinkRow lays out one provider row and chooses between a link
 * button, an unlink button or none, and drawBrandMotif paints that row's icon.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The cards have no wrapping container, so the caller's layout sets the spacing between them. They
 * always appear in the same order, with the expired-session card first when it is shown. The
 * re-sign-in callbacks default to no-ops, so a caller that never sets isSessionExpired can leave
 * them out.
 */
@Composable
fun AccountSignedInSections(
    currentProfile: AccountProfile,
    isSessionExpired: Boolean = false,
    busy: Boolean,
    onReSignInGoogle: () -> Unit = {},
    onReSignInNaver: () -> Unit = {},
    onReSignInKakao: () -> Unit = {},
    onEditName: () -> Unit,
    onLinkGoogle: () -> Unit,
    onLinkNaver: () -> Unit,
    onLinkKakao: () -> Unit,
    onRequestUnlink: (String) -> Unit,
    onRequestLogout: () -> Unit,
    onRequestDelete: () -> Unit
) {
    // 배지 배경색 to 배지 텍스트색
    val providerBadgeColor = when (currentProfile.provider.uppercase()) {
        "NAVER" -> Color(0xFFE6F9EE) to Color(0xFF028A3E)
        "KAKAO" -> Color(0xFFFFF9DB) to Color(0xFF8A6D00)
        else -> Color(0xFFE3F2FD) to Color(0xFF1565C0)
    }

    // This card exists only while isSessionExpired is true. The status chip in the summary card
    // switches to its expired wording from the same flag.
    if (isSessionExpired) {
        // The current provider is upper-cased and put first, and distinct() removes its later
        // duplicate. For example, provider "kakao" gives KAKAO, GOOGLE, KAKAO, NAVER, which
        // becomes KAKAO, GOOGLE, NAVER. A provider outside the three keys stays as a fourth entry
        // at the front.
        val orderedProviders = listOf(currentProfile.provider.uppercase(), "GOOGLE", "KAKAO", "NAVER").distinct()
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFFFFF5F2),
            border = BorderStroke(1.3.dp, Color(0xFFF3B7A8))
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An empty Box with 5dp padding on each side makes this a 10dp coral square
                    // that works as a marker before the heading.
                    Surface(shape = RoundedCornerShape(7.dp), color = coral) { Box(modifier = Modifier.padding(5.dp)) }
                    Text("다시 로그인이 필요해요", color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                }
                Text(
                    "로그아웃할 필요 없이 아래 버튼으로 바로 다시 로그인하면 AI 분석과 가족 동기화가 즉시 복구됩니다. 기존 보관함은 그대로 유지돼요.",
                    color = Color(0xFF6B3A2E),
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
                Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                    // The arguments are positional. index == 0 is true only for the first entry,
                    // which is the session's own provider, so that button alone gets the distinct
                    // flag. Every button is disabled while busy.
                    orderedProviders.forEachIndexed { index, provider ->
                        DirectReLoginSocialButton(
                            provider,
                            index == 0,
                            false,
                            !busy
                        ) {
                            // NAVER and KAKAO map to their own callbacks. Any other entry,
                            // including an unrecognised current provider, triggers the Google
                            // re-sign-in.
                            when (provider) {
                                "NAVER" -> onReSignInNaver()
                                "KAKAO" -> onReSignInKakao()
                                else -> onReSignInGoogle()
                            }
                        }
                    }
                }
            }
        }
    }

    // 1. 현재 계정 요약 정보
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE2EBE0))
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 상단 섹션: 아바타 + 이메일/실명 & 배지 + 연동 상태 칩
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // A 48dp lime circle serves as the avatar and has no content inside it.
                Surface(
                    modifier = Modifier.size(48.dp),
                    shape = CircleShape,
                    color = lime
                ) {
                }
                
                // weight(1f) makes this column take the width left over, so the status chip stays
                // at the row's end.
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // weight with fill = false lets the name shrink and ellipsize when space
                        // runs out, but it never stretches. This keeps the provider badge right
                        // after the name and always visible. A blank name shows the fallback text
                        // instead.
                        Text(
                            text = currentProfile.name.ifBlank { "내 계정" },
                            modifier = Modifier.weight(1f, fill = false),
                            color = ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // 로그인된 소셜 플랫폼 배지
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = providerBadgeColor.first
                        ) {
                            // The badge text comes from providerLabel, while its colours come from
                            // the upper-cased provider in providerBadgeColor. Any value other than
                            // NAVER or KAKAO gets the else pair.
                            Text(
                                text = currentProfile.providerLabel,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = providerBadgeColor.second,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = currentProfile.displayIdentity,
                        color = muted,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                
                // 연동 상태 배지
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (isSessionExpired) Color(0xFFFDE8E4) else Color(0xFFE8F5E9)
                ) {
                    // The wording and colour here follow isSessionExpired only; they do not check
                    // whether any provider is linked.
                    Text(
                        text = if (isSessionExpired) "세션 만료" else "연동됨",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = if (isSessionExpired) coral else green,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            HorizontalDivider(color = Color(0xFFF0F4EF))

            // 하단 섹션: 닉네임 카드 및 연동 계정 현황 마이크로 인디케이터
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // fill = false lets the column narrow for a long nickname, so the edit button
                // beside it keeps its space.
                Column(modifier = Modifier.weight(1f, fill = false), horizontalAlignment = Alignment.Start) {
                    Text("가족 및 보관함 표시 닉네임", color = muted, fontSize = 11.sp)
                    Spacer(modifier = Modifier.height(2.dp))
                    // A blank name falls back to different text here than in the header above,
                    // even though both read the same field.
                    Text(
                        text = currentProfile.name.ifBlank { "이름 없음" },
                        color = ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Editing happens outside this file: the button only calls onEditName.
                OutlinedButton(
                    onClick = onEditName,
                    enabled = !busy,
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                ) {
                }
            }

            HorizontalDivider(color = Color(0xFFF0F4EF))

            // 연동 상태 요약
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("🔗", fontSize = 13.sp)
                // This line is fixed text and reads the same however many providers are actually
                // linked.
                Text(
                    "구글 · 네이버 · 카카오 통합 연동 계정",
                    color = green,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

    // 2. 소셜 계정 연동 카드
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE2EBE0))
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = "🔗", fontSize = 16.sp)
                    Text("소셜 계정 연동 관리", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    "원하는 소셜 계정을 연결해두면, 구글·네이버·카카오 어떤 방식으로 로그인해도 동일한 냉장고와 가족 보관함이 열립니다.",
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            }

            HorizontalDivider(color = Color(0xFFF0F4EF))

            // Google 연동 카드
            val googleLinked = currentProfile.isProviderLinked("GOOGLE")
            // The identity text comes only from the linked account's email. A non-blank email is
            // used as is. A blank email is replaced by the profile email only when
            // currentProfile.provider equals "GOOGLE" exactly, which is case-sensitive, unlike the
            // badge colour check. A missing account or a null email yields "". For example, a
            // linked Google account with email "" on a profile whose provider is "GOOGLE" shows
            // currentProfile.email.
            val googleAccount = currentProfile.getLinkedAccount("GOOGLE")
            val googleIdentity = googleAccount?.email?.let { email ->
                email.ifBlank { if (currentProfile.provider == "GOOGLE") currentProfile.email else "" }
            } ?: ""
            // canUnlink is the same for all three rows: it is true only while more than one
            // provider is linked. This means the last linked provider never gets an unlink button.
            SocialLinkRow(
                name = "Google 계정",
                iconContent = {
                    Canvas(modifier = Modifier.size(24.dp)) {
                        drawBrandMotif("GOOGLE")
                    }
                },
                isLinked = googleLinked,
                identityText = googleIdentity,
                canUnlink = currentProfile.linkedProviders.size > 1,
                onLink = onLinkGoogle,
                onUnlink = { onRequestUnlink("GOOGLE") },
                busy = busy
            )

            HorizontalDivider(color = Color(0xFFF0F4EF))

            // Naver 연동 카드
            val naverLinked = currentProfile.isProviderLinked("NAVER")
            val naverAccount = currentProfile.getLinkedAccount("NAVER")
            // Naver follows the same identity rule as Google, with the exact-match fallback on
            // "NAVER".
            val naverIdentity = naverAccount?.email?.let { email ->
                email.ifBlank { if (currentProfile.provider == "NAVER") currentProfile.email else "" }
            } ?: ""
            SocialLinkRow(
                name = "네이버 계정",
                iconContent = {
                    Canvas(modifier = Modifier.size(24.dp)) {
                        drawBrandMotif("NAVER")
                    }
                },
                isLinked = naverLinked,
                identityText = naverIdentity,
                canUnlink = currentProfile.linkedProviders.size > 1,
                onLink = onLinkNaver,
                onUnlink = { onRequestUnlink("NAVER") },
                busy = busy
            )

            HorizontalDivider(color = Color(0xFFF0F4EF))

            // Kakao 연동 카드
            val kakaoLinked = currentProfile.isProviderLinked("KAKAO")
            val kakaoAccount = currentProfile.getLinkedAccount("KAKAO")
            // Kakao follows the same identity rule, with the exact-match fallback on "KAKAO".
            val kakaoIdentity = kakaoAccount?.email?.let { email ->
                email.ifBlank { if (currentProfile.provider == "KAKAO") currentProfile.email else "" }
            } ?: ""
            SocialLinkRow(
                name = "카카오 계정",
                iconContent = {
                    Canvas(modifier = Modifier.size(24.dp)) {
                        drawBrandMotif("KAKAO")
                    }
                },
                isLinked = kakaoLinked,
                identityText = kakaoIdentity,
                canUnlink = currentProfile.linkedProviders.size > 1,
                onLink = onLinkKakao,
                onUnlink = { onRequestUnlink("KAKAO") },
                busy = busy
            )

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFF7FBF6),
                border = BorderStroke(1.dp, Color(0xFFE2EFE0))
            ) {
            }
        }
    }

    // The sync section sits between the link card and the account management card, and it receives
    // only the busy flag.
    AccountSyncSection(busy)

    // 3. 계정 전환 및 최종 해지/탈퇴 카드
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE2EBE0))
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("계정 전환 및 관리", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)

            // 로그아웃 버튼
            OutlinedButton(
                onClick = onRequestLogout,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = ink),
                border = BorderStroke(1.dp, Color(0xFFD5DFD3))
            ) {
            }

            // This note sits under the logout button, which only calls onRequestLogout.
            Text(
                text = "로그아웃 후 다른 아이디로 로그인하면 해당 계정의 보관함만 독립적으로 표시됩니다. 기존 계정의 데이터와 절대 섞이지 않습니다.",
                color = muted,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )

            HorizontalDivider(color = Color(0xFFF0F4EF))

            // 회원 탈퇴
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the label column all the width the delete button does not need,
                // so the button stays at the right edge.
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("회원 탈퇴", color = coral, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        "계정과 서버에 저장된 모든 제품 데이터가 삭제됩니다.",
                        color = muted,
                        fontSize = 11.sp
                    )
                }
                // Nothing is deleted in this file: the button only calls onRequestDelete.
                TextButton(
                    onClick = onRequestDelete,
                    enabled = !busy
                ) {
                }
            }
        }
    }
}

/**
 * Shows one provider's row: its icon and name, a linked badge, the identity or "not linked" text,
 * and at most one action button on the right. isLinked, canUnlink and busy decide which button
 * appears and whether it is enabled.
 */
@Composable
private fun SocialLinkRow(
    name: String,
    iconContent: @Composable () -> Unit,
    isLinked: Boolean,
    identityText: String,
    canUnlink: Boolean,
    onLink: () -> Unit,
    onUnlink: () -> Unit,
    busy: Boolean
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // fill = false lets the text side shrink for long identities without pushing the action
        // button out of the row.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f, fill = false),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            iconContent()
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    if (isLinked) {
                        // The linked badge appears only when isLinked is true, so unlinked rows
                        // show just the name.
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFFE8F5E9)
                        ) {
                            Box(modifier = Modifier.padding(horizontal = 0.dp)) {
                            }
                        }
                    }
                }
                // There are three outcomes. A linked row with identity text shows that text, an
                // unlinked row shows the not-linked label, and a linked row with blank identity
                // shows nothing under the name.
                if (isLinked && identityText.isNotBlank()) {
                    Text(
                        text = identityText,
                        color = muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else if (!isLinked) {
                    Text(
                        text = "연동되지 않음",
                        color = muted,
                        fontSize = 11.sp
                    )
                }
            }
        }
        
        // With SpaceBetween, nothing else would keep a gap between the text side and the button
        // when the text fills its width, so this spacer does that.
        Spacer(modifier = Modifier.width(8.dp))
        
        // Linked with canUnlink shows the outlined unlink button. Linked without it shows no
        // button, so the last provider cannot be removed from this row. Unlinked shows the filled
        // link button, and all buttons are disabled while busy.
        if (isLinked) {
            if (canUnlink) {
                OutlinedButton(
                    onClick = onUnlink,
                    enabled = !busy,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, Color(0xFFD6D6D6)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                }
            }
        } else {
            Button(
                onClick = onLink,
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = green, contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
            }
        }
    }
}

/** The provider's mark for a link row: a disc in the provider's brand colour. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawBrandMotif(provider: String) {
    // The provider is upper-cased, so "naver" and "NAVER" match alike. Any other value, including
    // GOOGLE, gets the else colour.
    val brand = when (provider.uppercase()) {
        "NAVER" -> Color(0xFF03C75A)
        "KAKAO" -> Color(0xFFFEE500)
        else -> Color(0xFF4285F4)
    }
    // With no radius or center given, drawCircle uses half the smaller side and the draw area's
    // center. Inside the 24dp Canvas that produces a disc 24dp across.
    drawCircle(color = brand)
}
