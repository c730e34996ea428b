/*
 * Shows a first-run dialog with three social sign-in buttons, an email-login link and an optional
 * skip link, all backed by one shared sign-in routine. Each social button passes `signInWith` a
 * suspend lambda that calls a provider client's `signIn()`, along with setters for the dialog's
 * `busy` and `statusMessage` state. `signInWith` sets `busy` before it launches the coroutine and
 * clears it when the coroutine ends. While `busy` is true, every button is disabled, dismissal is
 * ignored and a progress bar appears. When a sign-in succeeds, two settings flags are saved and
 * the dialog hands off to the caller's callback; when it fails, a message appears under the
 * buttons.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 첫 실행 시 웰컴 온보딩 — Google·네이버·카카오 3가지 로그인 엔트리와
 * 이메일 로그인, (선택적으로) 건너뛰기를 제공한다.
 */
@Composable
fun WelcomeOnboardingDialog(
    onOpenLogin: () -> Unit,
    onSignedIn: (() -> Unit)? = null,
    onDismissWithoutLogin: (() -> Unit)? = null,
) {
    // Captured once per composition and handed both to the provider clients and to the preferences
    // write in `signInWith`.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the dialog leaves the composition,
    // which reaches the `CancellationException` branch in `signInWith`.
    val scope = rememberCoroutineScope()
    // Shared lock for all three providers: it is set only through the `setBusy` lambda, so one
    // attempt at a time drives the progress bar and the disabled state.
    var busy by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf("") }

    // Back presses and outside taps do nothing during a sign-in. Otherwise they call the skip
    // callback, or `onOpenLogin` when no skip callback was given, so the dialog always routes
    // somewhere.
    Dialog(onDismissRequest = { if (!busy) (onDismissWithoutLogin ?: onOpenLogin)() }) {
        Surface(
            modifier = Modifier.fillMaxWidth().widthIn(max = 420.dp),
            shape = RoundedCornerShape(26.dp),
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("🌱", fontSize = 44.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    "기한톡에 오신 것을 환영해요!",
                    color = ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "원하는 소셜 계정으로 바로 시작해\n식재료·약품 기한 관리와 가족 냉장고 공유를 이용해 보세요.",
                    color = muted, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp,
                )

                Spacer(Modifier.height(18.dp))

                // 3가지 소셜 로그인 엔트리
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Google 로그인
                    OutlinedButton(
                        onClick = { signInWith(scope, busy, { busy = it }, { statusMessage = it }, onSignedIn, onOpenLogin, context) { GoogleAccountClient(context).signIn() } },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(13.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFF1F1F1F),
                        ),
                        border = BorderStroke(1.dp, Color(0xFF747775)),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    ) { Text("G", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF4285F4)); Spacer(Modifier.weight(1f)); Text("Google 계정으로 계속하기", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                    // Same wiring as the Google button; only the client built inside the trailing
                    // lambda differs, so any error handling change belongs in `signInWith`.
                    Button(
                        onClick = { signInWith(scope, busy, { busy = it }, { statusMessage = it }, onSignedIn, onOpenLogin, context) { NaverAccountClient(context).signIn() } },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(13.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF03C75A), contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    ) { Text("N", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold); Spacer(Modifier.weight(1f)); Text("네이버 계정으로 계속하기", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                    Button(
                        onClick = { signInWith(scope, busy, { busy = it }, { statusMessage = it }, onSignedIn, onOpenLogin, context) { KakaoAccountClient(context).signIn() } },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(13.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFEE500), contentColor = Color(0xFF191919)),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    ) { Text("K", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold); Spacer(Modifier.weight(1f)); Text("카카오 계정으로 계속하기", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                }

                // Appears as soon as `setBusy(true)` recomposes the dialog and disappears in the
                // `finally` block, whether the attempt succeeds or fails.
                if (busy) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = green)
                }
                // Hidden when the message is empty, which `signInWith` sets at the start of every
                // attempt so that an old error never stays beside a new try.
                if (statusMessage.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(statusMessage, color = coral, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
                }

                Spacer(Modifier.height(10.dp))
                Text(
                    "동일 이메일 계정은 자동 통합되며, 계정별로 보관함이 안전하게 분리됩니다.",
                    color = muted, fontSize = 11.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Calls `onOpenLogin` directly. The same callback is the success fallback when
                    // `onSignedIn` is null.
                    TextButton(onClick = onOpenLogin, enabled = !busy, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                        Text("이메일로 로그인", color = green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // The skip link exists only when a skip callback is supplied; without one,
                    // dismissing the dialog also falls back to `onOpenLogin`.
                    if (onDismissWithoutLogin != null) {
                        TextButton(onClick = onDismissWithoutLogin, enabled = !busy, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                            Text("건너뛰고 둘러보기", color = muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * 공통 로그인 처리: 이미 진행 중이면 무시하고, 공급자별 로그인을 실행한 뒤
 * 성공 시 설정을 저장하고 콜백을 호출하며, 실패 사유는 상태 메시지로 보여 준다.
 */
private fun signInWith(
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    onSignedIn: (() -> Unit)?,
    onOpenLogin: () -> Unit,
    context: Context,
    client: suspend () -> Unit,
) {
    // `busy` is the value captured at the last recomposition, so this check backs up the `enabled
    // = !busy` flags against a second tap that arrives before the recomposition.
    if (busy) return
    setBusy(true)
    setStatus("")
    // The caller returns at once; everything after this point runs on the composition's scope, and
    // any failure is reported only through `setStatus`.
    scope.launch {
        try {
            client()
            // 성공 — AI 기능을 켜고 웰컴 표시 완료를 저장한다.
            withContext(Dispatchers.IO) {
                // `apply()` commits asynchronously, and the flags are written only after
                // `client()` returns without throwing.
                context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .edit().putBoolean("aiEnabled", true).putBoolean("welcome_shown", true).apply()
            }
            // Runs inside the `try` block, so an exception thrown by either callback is caught by
            // the generic handler and shown as a login failure.
            if (onSignedIn != null) onSignedIn() else onOpenLogin()
        } catch (e: GetCredentialCancellationException) {
            // This catch must stay above the `GetCredentialException` catch, because the
            // cancellation type is a subclass and would otherwise be handled as a general
            // credential error.
            setStatus("로그인을 취소했어요. 원하시는 계정을 다시 선택해 주세요.")
        } catch (e: GetCredentialException) {
            // Keeps only the last dotted segment of the type string; for example,
            // `x.y.NoCredentialFoo` becomes `NoCredentialFoo`, which matches the case-insensitive
            // check below.
            val typeName = e.type.substringAfterLast('.')
            setStatus(
                if (typeName.contains("NoCredential", ignoreCase = true)) {
                    "기기에 Google 계정이 없습니다. 네이버 또는 카카오로 바로 시작해 보세요."
                } else {
                    "Google 계정을 확인하지 못했어요. 네이버·카카오 로그인도 이용할 수 있습니다."
                },
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed login; `finally`
            // still resets `busy`.
            throw e
        } catch (e: Exception) {
            // 실패 시 구체 사유를 노출한다.
            val detail = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
            // Uses the exception message when it is non-blank and otherwise the class name; for
            // example, an `IllegalStateException` with a null message shows as
            // `(IllegalStateException)`.
            setStatus("로그인에 실패했습니다 ($detail). 다시 시도해 주세요.")
        } finally {
            // Runs on success, on every caught error and on cancellation, so the buttons are
            // always re-enabled when the attempt ends.
            setBusy(false)
        }
    }
}
