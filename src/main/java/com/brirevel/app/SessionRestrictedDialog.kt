package com.brirevel.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 세션 만료 / 서버 이용 제한 안내 다이얼로그.
 *
 * - 세션 만료: 이전 로그인 provider를 맨 앞에 두고 Google·카카오·네이버 버튼으로 바로 다시 로그인합니다.
 *   성공하면 [onReLoginSuccess]가 있으면 그것을, 없으면 [onReLogin]을 호출합니다.
 *   실패하면 다이얼로그 안에 안내 문구를 표시합니다.
 * - 서버 이용 제한: 직접 로그인 버튼 없이 관리자 문의와 로그인 화면 이동 버튼을 보여줍니다.
 */
@Composable
fun SessionRestrictedDialog(
    message: String,
    isBlocked: Boolean = false,
    onReLoginSuccess: (() -> Unit)? = null,
    onReLogin: () -> Unit = {},
    onOpenInquiry: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // The profile is read once per dialog composition and is not refreshed after a successful
    // re-login while the dialog stays up.
    val profile = remember { AccountSession.profile(context) }
    // Without a saved profile, Google becomes the primary button. Uppercasing lets a stored
    // provider match the "KAKAO" and "NAVER" keys regardless of case.
    val primaryProvider = (profile?.provider ?: "GOOGLE").uppercase()
    // A non-null value is the provider whose sign-in is in flight. It is the single gate that
    // disables every button and dismissal, and it marks which button shows the spinner.
    val reLoginBusyProvider = remember { mutableStateOf<String?>(null) }
    val reLoginActionError = remember { mutableStateOf("") }
    val isReLoginBusy = reLoginBusyProvider.value != null

    AlertDialog(
        onDismissRequest = { if (!isReLoginBusy) onDismiss() },
        icon = {
            Icon(
                if (isBlocked) Icons.Outlined.WarningAmber else Icons.Outlined.LockReset,
                contentDescription = null,
                tint = if (isBlocked) coral else green,
                modifier = Modifier.size(34.dp),
            )
        },
        title = {
            Text(
                if (isBlocked) "서버 이용 제한 안내" else "로그인이 만료되었어요",
                fontWeight = FontWeight.ExtraBold,
                fontSize = 18.sp,
                color = ink,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = if (isBlocked) Color(0xFFFFF4F1) else Color(0xFFF3F8F4),
                    border = BorderStroke(
                        1.dp,
                        if (isBlocked) Color(0xFFF6C7BA) else Color(0xFFD5E5DA),
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.padding(13.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            message.ifBlank {
                                if (isBlocked) {
                                    "서버 이용이 제한되었습니다. 관리자에게 확인을 요청해 주세요."
                                } else {
                                    "보안을 위해 로그인 세션이 만료되었습니다.\n아래 버튼을 눌러 바로 다시 로그인해 주세요."
                                }
                            },
                            color = if (isBlocked) coral else ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 19.sp,
                        )
                        // The note that stored data is kept only appears for an expired session.
                        if (!isBlocked) {
                            Text(
                                "✓ 기존 보관함과 촬영한 사진은 그대로 유지됩니다.",
                                color = green,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // The previous-account card only appears when a saved profile exists.
                if (profile != null) {
                    Surface(
                        shape = RoundedCornerShape(11.dp),
                        color = Color(0xFFF7F8F6),
                        border = BorderStroke(1.dp, Color(0xFFE6EAE5)),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 11.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "이전 로그인 계정",
                                    color = muted,
                                    fontSize = 10.sp,
                                )
                                // Email is preferred, then name, then a generic label, so the line
                                // is never blank.
                                Text(
                                    profile.email.ifBlank { profile.name.ifBlank { "내 계정" } },
                                    color = ink,
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Surface(shape = RoundedCornerShape(7.dp), color = lime) {
                                Text(
                                    profile.providerLabel,
                                    color = green,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                                )
                            }
                        }
                    }
                }

                // An empty string means no error. Setting a non-blank value is what makes this box
                // appear.
                if (reLoginActionError.value.isNotBlank()) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFFFF3F0),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            reLoginActionError.value,
                            color = coral,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            modifier = Modifier.padding(horizontal = 11.dp, vertical = 8.dp),
                        )
                    }
                }

                // Direct sign-in buttons only exist for an expired session. A restricted account
                // gets no way to sign in from here.
                if (!isBlocked) {
                    // 이전에 쓰던 provider를 맨 앞(주 버튼)에 두고 나머지를 중복 없이 나열
                    val providers = remember(primaryProvider) {
                        // distinct() keeps the first occurrence, so the previous provider stays at
                        // index 0 as the primary button. For example, primary "NAVER" gives
                        // [NAVER, GOOGLE, KAKAO].
                        listOf(primaryProvider, "GOOGLE", "KAKAO", "NAVER").distinct()
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        providers.forEachIndexed { index, provider ->
                            DirectReLoginSocialButton(
                                provider = provider,
                                isPrimary = index == 0,
                                isLoading = reLoginBusyProvider.value == provider,
                                enabled = !isReLoginBusy,
                                onClick = {
                                    if (isReLoginBusy) return@DirectReLoginSocialButton
                                    haptics.tick()
                                    reLoginBusyProvider.value = provider
                                    reLoginActionError.value = ""
                                    scope.launch {
                                        try {
                                            // Preparation runs off the main thread and must finish
                                            // before the provider sign-in starts.
                                            withContext(Dispatchers.IO) {
                                                prepareDirectReLogin(context)
                                            }
                                            // Any provider other than KAKAO or NAVER signs in with
                                            // Google. This matches the button's else branch, so
                                            // the button's style and the sign-in it runs agree.
                                            when (provider) {
                                                "KAKAO" -> KakaoAccountClient(context).signIn()
                                                "NAVER" -> NaverAccountClient(context).signIn()
                                                else -> GoogleAccountClient(context).signIn()
                                            }
                                            haptics.confirm()
                                            // Busy is cleared before the callback, so the dialog
                                            // is idle if the callback keeps it on screen.
                                            reLoginBusyProvider.value = null
                                            // onReLoginSuccess takes precedence. onReLogin is only
                                            // the fallback when no success handler is given.
                                            if (onReLoginSuccess != null) {
                                                onReLoginSuccess()
                                            } else {
                                                onReLogin()
                                            }
                                        } catch (e: GetCredentialCancellationException) {
                                            reLoginBusyProvider.value = null
                                            reLoginActionError.value =
                                                "로그인이 취소되었습니다. 원하시는 계정을 다시 선택해 주세요."
                                        } catch (e: GetCredentialException) {
                                            reLoginBusyProvider.value = null
                                            // The match is case-insensitive on the text after the
                                            // last dot of the type string. For example,
                                            // "a.b.NoCredentialX" becomes "NoCredentialX", which
                                            // matches. Credential exceptions only come from the
                                            // Google path, so both messages name Google.
                                            val typeName = e.type.substringAfterLast('.')
                                            reLoginActionError.value = when {
                                                typeName.contains("NoCredential", true) ->
                                                    "기기에 등록된 Google 계정이 없습니다. 네이버나 카카오 계정으로 로그인해 보세요."
                                                else ->
                                                    "Google 로그인을 완료하지 못했습니다. 다른 소셜 계정으로 시도해 주세요."
                                            }
                                        } catch (e: CancellationException) {
                                            reLoginBusyProvider.value = null
                                            throw e
                                        } catch (e: Exception) {
                                            // A non-blank exception message is shown as is. A null
                                            // or blank message falls back to the generic retry
                                            // text.
                                            reLoginBusyProvider.value = null
                                            reLoginActionError.value =
                                                e.message?.takeIf { it.isNotBlank() }
                                                    ?: "다시 로그인하는 중 오류가 발생했습니다. 잠시 후 다시 시도해 주세요."
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // In restricted mode, the inquiry button leads and onReLogin only navigates, as
                // its label says, rather than signing in.
                if (isBlocked) {
                    Button(
                        onClick = onOpenInquiry,
                        enabled = !isReLoginBusy,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = green),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        Icon(Icons.Outlined.Chat, null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("관리자에게 문의 보내기", fontSize = 12.5.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    OutlinedButton(
                        onClick = onReLogin,
                        enabled = !isReLoginBusy,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("다시 로그인 화면으로 이동", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = if (isBlocked) {
                        Arrangement.Center
                    } else {
                        Arrangement.SpaceBetween
                    },
                ) {
                    if (!isBlocked) {
                        TextButton(
                            onClick = onOpenInquiry,
                            enabled = !isReLoginBusy,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        ) {
                            Text(
                                "문의 보내기",
                                color = green,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                    TextButton(
                        onClick = onDismiss,
                        enabled = !isReLoginBusy,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    ) { Text("닫기", color = muted, fontSize = 12.sp) }
                }
            }
        },
    )
}

/**
 * A full-width sign-in button styled per provider. KAKAO and NAVER get filled buttons, and
 * anything else is drawn as Google. The primary button is taller with larger text, and loading
 * replaces the label with a spinner and a progress message.
 */
@Composable
fun DirectReLoginSocialButton(
    provider: String,
    isPrimary: Boolean,
    isLoading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Primary is 48dp and the others 42dp. These are minimums, so larger text can still grow the
    // button.
    val buttonHeight = if (isPrimary) 48.dp else 42.dp
    val contentPadding = PaddingValues(horizontal = 12.dp, vertical = 9.dp)
    // Uppercasing makes the match case-insensitive. Unknown providers fall through to the Google
    // style.
    when (provider.uppercase()) {
        "KAKAO" -> Button(
            onClick = onClick,
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFEE500),
                contentColor = Color(0xFF191919),
            ),
            modifier = Modifier.fillMaxWidth().heightIn(min = buttonHeight),
            contentPadding = contentPadding,
        ) {
            if (isLoading) {
                CircularProgressIndicator(strokeWidth = 2.dp, color = Color(0xFF191919), modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("카카오 로그인 중…", fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
            } else {
                Text("💬", fontSize = 15.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (isPrimary) "카카오로 바로 다시 로그인" else "카카오 계정으로 로그인",
                    fontWeight = FontWeight.Bold,
                    fontSize = if (isPrimary) 13.5.sp else 13.sp,
                )
            }
        }
        "NAVER" -> Button(
            onClick = onClick,
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF03C75A),
                contentColor = Color.White,
            ),
            modifier = Modifier.fillMaxWidth().heightIn(min = buttonHeight),
            contentPadding = contentPadding,
        ) {
            if (isLoading) {
                CircularProgressIndicator(strokeWidth = 2.dp, color = Color.White, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("네이버 로그인 중…", fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
            } else {
                Text("N", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (isPrimary) "네이버로 바로 다시 로그인" else "네이버 계정으로 로그인",
                    fontWeight = FontWeight.Bold,
                    fontSize = if (isPrimary) 13.5.sp else 13.sp,
                )
            }
        }
        else -> OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color.White,
                contentColor = Color(0xFF1F1F1F),
            ),
            border = BorderStroke(
                if (isPrimary) 1.4.dp else 1.dp,
                if (isPrimary) green else Color(0xFFC8CFC8),
            ),
            modifier = Modifier.fillMaxWidth().heightIn(min = buttonHeight),
            contentPadding = contentPadding,
        ) {
            if (isLoading) {
                CircularProgressIndicator(strokeWidth = 2.dp, color = green, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Google 로그인 중…", fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
            } else {
                Image(
                    painter = painterResource(R.drawable.google_g),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (isPrimary) "Google로 바로 다시 로그인" else "Google 계정으로 로그인",
                    fontWeight = FontWeight.Bold,
                    fontSize = if (isPrimary) 13.5.sp else 13.sp,
                )
            }
        }
    }
}

/**
 * 관리자에게 이름·이메일·문의 내용을 보내는 다이얼로그.
 */
@Composable
fun SendAdminInquiryDialog(
    title: String = "관리자에게 문의 보내기",
    description: String = "서버 관리자 화면으로 직접 메시지가 전달됩니다. 연락받으실 이메일과 문의 내용을 적어주세요.",
    initialName: String = "",
    initialEmail: String = "",
    initialContent: String = "로그인이 만료되었거나 서버 이용이 제한되어 확인 및 조치 요청드립니다.",
    isSending: Boolean,
    onSend: (name: String, email: String, content: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // These fields are remembered without keys, so the initial values are read only on first
    // composition. Changing initialName, initialEmail or initialContent later does not reset what
    // the user typed.
    var name by remember { mutableStateOf(initialName) }
    var email by remember { mutableStateOf(initialEmail) }
    var content by remember { mutableStateOf(initialContent) }
    AlertDialog(
        onDismissRequest = { if (!isSending) onDismiss() },
        icon = { Icon(Icons.Outlined.Chat, null, tint = green) },
        title = { Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(description, color = muted, fontSize = 12.5.sp, lineHeight = 18.sp)
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("이름") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("이메일") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    label = { Text("문의 내용") },
                    minLines = 4,
                    maxLines = 6,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onSend(name, email, content) },
                enabled = !isSending && content.isNotBlank(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = green),
            ) {
                // isSending comes from the caller. This dialog never sets it, so the spinner lasts
                // until the caller updates it.
                if (isSending) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        color = Color.White,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("전송 중...")
                } else {
                    Text("문의 보내기")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSending) { Text("취소", color = muted) }
        },
    )
}
