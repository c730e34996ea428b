/*
 * Builds the Compose account settings panel and its dialogs: social and ID/password sign-in,
 * session-expired and service-restriction notices, and a chooser that unlinks one provider before
 * another is added. AccountSettings keeps the panel state in remembered values. It runs sign-ins,
 * registrations and provider unlinks through its local task helper, which sets busy, awaits the
 * suspend action, then reloads the profile and expiry flag from AccountSession and calls
 * onChanged. task sorts failures into cancelled credential requests, other credential errors,
 * server restriction or expiry, and generic errors, and each one ends in a message or the
 * restriction dialog. relinkOrAdd decides whether a provider signs in at once or first opens
 * RelinkProviderConfirmDialog. That dialog's choice goes back through removeAccount and then into
 * a sign-in.
 */
package com.brirevel.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 소셜 로그인 버튼 공통 모양. */
private val SocialButtonShape = RoundedCornerShape(24.dp)

/**
 * Keys are the provider ids also passed to isProviderLinked and relinkOrAdd.
 */
private val SignedInLabels = mapOf(
    "google" to "Google",
    "kakao" to "카카오",
    "naver" to "네이버",
)

/**
 * Opened with ACTION_VIEW by the policy button of SessionRestrictedDialog, and parsed again on
 * each tap.
 */
private const val SessionRestrictedPolicyUrl =
    "https://app.example/policy/service-restriction"

/**
 * Returns an empty string when the footer is disabled or either credential is blank, so callers
 * can treat empty as nothing to show. Otherwise it builds a five-line block of ID, password, login
 * location and server.
 */
internal fun reviewerLoginFooterText(
    loginId: String,
    loginPassword: String,
    serverBaseUrl: String?,
    enabled: Boolean,
): String {
    if (!enabled || loginId.isBlank() || loginPassword.isBlank()) return ""
    // The trim runs before the blank check, so a whitespace-only or null URL falls back to
    // ServerClient.ADMIN_LOGIN_BASE_URL. Trailing slashes are then stripped: " x// " becomes "x".
    val base = serverBaseUrl?.trim().orEmpty()
        .ifBlank { ServerClient.ADMIN_LOGIN_BASE_URL }
        .trimEnd('/')
    return "심사자 계정\n" +
        "ID: $loginId\n" +
        "비밀번호: $loginPassword\n" +
        "· 로그인 위치: 설정 탭 하단 ID/비밀번호\n" +
        "· 서버: $base"
}

/**
 * Ids not in SignedInLabels pass through unchanged, so "admin" is shown as "admin".
 */
internal fun providerLabel(provider: String): String =
    SignedInLabels[provider] ?: provider

/** 로그인 만료 안내와, 필요하면 심사자 로그인 대화상자를 보여 줍니다. */
@Composable
internal fun SessionExpiredDialog(
    showReviewerLoginDialog: Boolean,
    onOpenReviewerDialog: () -> Unit,
    onCloseReviewerDialog: () -> Unit,
    isAdminDebugBuild: Boolean,
    onConfirm: () -> Unit,
) {
    // Both tapping outside and the confirm button call onConfirm, so the caller handles a single
    // close path. The body text only changes with isAdminDebugBuild.
    AlertDialog(
        onDismissRequest = onConfirm,
        title = { Text("로그인이 만료되었어요") },
        text = {
            Text(
                if (isAdminDebugBuild) {
                    "이메일과 비밀번호로 다시 로그인하거나 계정을 새로 만들어 주세요."
                } else {
                    "연결된 소셜 계정으로 다시 로그인해 주세요."
                },
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("확인") } },
    )

    // Drawn alongside the alert while the flag is set. Its onLogin only calls
    // onCloseReviewerDialog, so this dialog performs no sign-in itself.
    if (showReviewerLoginDialog) {
        ReviewerLoginDialog(
            reviewerLoginDefaultId = BuildConfig.BRIREVEL_REVIEWER_LOGIN_ID,
            reviewerLoginDefaultPassword = BuildConfig.BRIREVEL_REVIEWER_LOGIN_PASSWORD,
            reviewerServerUrl = ServerClient.ADMIN_LOGIN_BASE_URL,
            onDismiss = onCloseReviewerDialog,
            onLogin = {
                onCloseReviewerDialog()
            },
        )
    }
}

@Composable
internal fun SessionRestrictedDialog(
    message: String,
    showLogout: Boolean,
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
) {
    // The composition's context starts the viewer activity for the policy button, which does not
    // dismiss the dialog.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("서버 이용 제한") },
        text = { Text(message) },
        confirmButton = {
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(SessionRestrictedPolicyUrl))
                    )
                },
            ) {
                Text("이용 제한 정책")
            }
        },
        dismissButton = {
            if (showLogout) {
                TextButton(onClick = onLogout) { Text("로그아웃") }
            } else {
                TextButton(onClick = onDismiss) { Text("확인") }
            }
        },
    )
}

/**
 * Lists each linked provider by its label. The confirm button removes the first entry of
 * existingProviders and passes the target along: existing ["kakao", "naver"] with target "google"
 * calls onRemove("kakao", "google").
 */
@Composable
internal fun RelinkProviderConfirmDialog(
    target: String?,
    existingProviders: List<String>,
    onDismiss: () -> Unit,
    onRemove: (provider: String, targetProvider: String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("연결 해제할 계정 선택") },
        text = {
            Column {
                // A null target is named as "다른 계정" in the sentence. The existing list is joined
                // with commas after mapping through providerLabel.
                Text(
                    "이미 ${existingProviders.joinToString(", "){ providerLabel(it) }}가 연결되어 있어요. " +
                        "${target?.let { providerLabel(it) } ?: "다른 계정"}을(를) 추가하려면 " +
                        "연결 해제할 공급자를 하나 선택하세요."
                )
                Spacer(modifier = Modifier.height(8.dp))
                existingProviders.forEach { provider ->
                    Text(
                        text = "• ${providerLabel(provider)}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (target != null && existingProviders.isNotEmpty()) {
                        onRemove(existingProviders.first(), target)
                    }
                },
            ) { Text("연결 해제 후 추가") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
    )
}

/**
 * A stateless single-line, full-width field. The caller owns value and must write it back in
 * onChange, or typing has no effect.
 */
@Composable
internal fun AdminLoginField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = visualTransformation,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * id and password are seeded from initialId and initialPassword only on first composition, because
 * remember has no keys. Later changes to those arguments do not reset the fields.
 */
@Composable
internal fun AdminLoginForm(
    onLogin: (loginId: String, loginPassword: String) -> Unit,
    onAdminRegister: ((name: String, email: String, password: String) -> Unit)? = null,
    inquiryHint: String? = null,
    initialId: String = "admin",
    initialPassword: String = "",
) {
    val context = LocalContext.current
    // The register-mode button and form appear only when a register callback is supplied.
    val hasAdminRegister = onAdminRegister != null
    var isRegisterMode by remember { mutableStateOf(false) }
    var id by remember { mutableStateOf(initialId) }
    var password by remember { mutableStateOf(initialPassword) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (!inquiryHint.isNullOrBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("↳", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        inquiryHint,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth()) {
            TextButton(
                onClick = {
                    isRegisterMode = false
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    "기존 계정 ID/비밀번호 로그인",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        if (hasAdminRegister) {
            Row(modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = {
                        isRegisterMode = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "새 계정 만들기",
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // Login mode is the default and shows the ID and password fields. Register mode hides them
        // but keeps their values, since that state is remembered outside this branch.
        if (!isRegisterMode) {
            AdminLoginField(
                label = "ID",
                value = id,
                onChange = { id = it },
            )
            AdminLoginField(
                label = "비밀번호",
                value = password,
                onChange = { password = it },
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedButton(
                onClick = {
                    val loginId = id.trim().ifBlank { ServerClient.ADMIN_LOGIN_ID }
                    val loginPassword = password.trim()
                    if (loginPassword.isBlank()) {
                        android.widget.Toast.makeText(
                            context,
                            "비밀번호를 확인해주세요.",
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                        return@OutlinedButton
                    }
                    onLogin(loginId, loginPassword)
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("외부 ID로 로그인", maxLines = 1, softWrap = false)
            }
        }

        // These fields are remembered inside the conditional, so they leave composition when
        // register mode ends and come back empty the next time.
        if (isRegisterMode && hasAdminRegister) {
            var name by remember { mutableStateOf("") }
            var email by remember { mutableStateOf("") }
            var registerPassword by remember { mutableStateOf("") }

            AdminLoginField(label = "닉네임", value = name, onChange = { name = it })
            AdminLoginField(label = "아이디/이메일", value = email, onChange = { email = it })
            AdminLoginField(label = "비밀번호", value = registerPassword, onChange = { registerPassword = it }, visualTransformation = PasswordVisualTransformation())
            OutlinedButton(
                onClick = {
                    val safeEmail = email.trim()
                    val safePassword = registerPassword.trim()
                    if (safeEmail.isBlank() || safePassword.isBlank()) {
                        android.widget.Toast.makeText(
                            context,
                            "이메일과 비밀번호를 확인해주세요.",
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                        return@OutlinedButton
                    }
                    onAdminRegister?.invoke(name.trim(), safeEmail, safePassword)
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("계정 만들고 로그인")
            }
        }
    }
}

/**
 * Shows the default ID hint only when that ID is non-blank, and shows a blank default password as
 * "(미등록)". The embedded form's login discards the typed ID and password and calls onLogin, exactly
 * like the confirm button.
 */
@Composable
internal fun ReviewerLoginDialog(
    reviewerLoginDefaultId: String,
    reviewerLoginDefaultPassword: String,
    reviewerServerUrl: String,
    onDismiss: () -> Unit,
    onLogin: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("외부 접근 로그인") },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("admin 계정 로그인 화면")
                if (reviewerLoginDefaultId.isNotBlank()) {
                    Text(
                        "ID: $reviewerLoginDefaultId · 비밀번호: ${reviewerLoginDefaultPassword.ifBlank { "(미등록)" }}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    "서버 $reviewerServerUrl",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                AdminLoginForm(
                    inquiryHint = null,
                    initialId = reviewerLoginDefaultId.ifBlank { ServerClient.ADMIN_LOGIN_ID },
                    initialPassword = reviewerLoginDefaultPassword,
                    onLogin = { _, _ -> onLogin() },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onLogin) { Text("로그인") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("닫기") }
        },
    )
}

@Composable
fun AccountSettings(
    onChanged: () -> Unit,
    showDivider: Boolean = true,
    isAdminDebugBuild: Boolean = false,
    onSessionRestricted: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Profile and expiry are read from AccountSession once, at first composition. After that they
    // change only through task, removeAccount or the dialogs below.
    var profile by remember { mutableStateOf(AccountSession.profile(context)) }
    var isSessionExpired by remember { mutableStateOf(AccountSession.isSessionExpired(context)) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var showEditNameDialog by remember { mutableStateOf(false) }
    var showSessionRestrictedDialog by remember { mutableStateOf(false) }
    var sessionRestrictedMessage by remember { mutableStateOf("") }
    var sessionRestrictedIsBlocked by remember { mutableStateOf(false) }
    var showAdminInquiryDialog by remember { mutableStateOf(false) }
    var inquirySending by remember { mutableStateOf(false) }
    var providerToUnlink by remember { mutableStateOf<String?>(null) }
    var showReviewerLoginDialog by remember { mutableStateOf(false) }

    // 로그인 작업을 실행하고 결과 메시지와 세션 제한·만료 상태를 반영합니다.
    fun task(action: suspend () -> String) {
        // busy disables the Naver and Kakao buttons until the finally block. The message is
        // cleared so no earlier result stays on screen while the action runs.
        busy = true
        message = ""
        scope.launch {
            try {
                // The action's returned string becomes the status line. The profile and expiry
                // flag are reloaded after it, since the action may have changed the stored
                // session.
                message = action()
                profile = AccountSession.profile(context)
                isSessionExpired = AccountSession.isSessionExpired(context)
                onChanged()
            } catch (e: GetCredentialCancellationException) {
                message = "로그인을 취소했어요. 원하시는 소셜 계정을 다시 선택해 주세요."
            } catch (e: GetCredentialException) {
                Log.e("BrireVel", "GetCredentialException: ${e.type} - ${e.message}", e)
                // Only the text after the last dot is kept: a type "x.y.NoCredentialException"
                // yields "NoCredentialException", which selects the no-account message.
                val typeName = e.type.substringAfterLast('.')
                message = if (typeName.contains("NoCredential", ignoreCase = true)) {
                    "기기에 등록된 Google 계정이 없습니다. 설정에서 Google 계정을 추가하거나 네이버·카카오 로그인을 이용해 주세요."
                } else {
                    "Google 계정을 확인하지 못했어요 ($typeName). 네이버 또는 카카오 계정으로도 바로 로그인할 수 있습니다."
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not turned into an error message by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                Log.e("BrireVel", "Login task error: ${e.javaClass.simpleName} - ${e.message}", e)
                // A null or blank exception message falls back to the class name, so detail is
                // never empty.
                val detail = e.message?.takeIf { !it.isBlank() } ?: e.javaClass.simpleName
                // Restriction is recognised by a ServerException with status 401 or 403, or by
                // either Korean phrase in the message. Anything else becomes an ordinary error
                // message.
                val isRestricted = (e is ServerException && e.status in listOf(401, 403)) ||
                    detail.contains("로그인이 만료") ||
                    detail.contains("서버 이용이 제한")
                if (isRestricted) {
                    // A 403 or a blocking phrase counts as blocked and leaves the expiry flag
                    // alone. A 401 is not blocked, so the stored session is marked expired and the
                    // local flag follows.
                    val isBlocked = (e is ServerException && e.status == 403) ||
                        detail.contains("서버 이용이 제한") ||
                        detail.contains("차단")
                    // An IllegalStateException's own message is preferred, and any other exception
                    // uses detail.
                    val errorMsg = (e as? IllegalStateException)?.message ?: detail
                    if (!isBlocked) {
                        AccountSession.markSessionExpired(context, true)
                        isSessionExpired = true
                    }
                    sessionRestrictedIsBlocked = isBlocked
                    sessionRestrictedMessage = errorMsg
                    showSessionRestrictedDialog = true
                    // The caller hears about the restriction in addition to the dialog opening
                    // here.
                    onSessionRestricted?.invoke(errorMsg)
                } else {
                    message = (e as? IllegalStateException)?.message
                        ?: "연결에 실패했습니다 ($detail). 잠시 후 다시 시도해 주세요."
                }
            } finally {
                // Runs on success, failure and cancellation alike, so buttons are never left
                // disabled.
                busy = false
            }
        }
    }

    suspend fun enableCloudAiSetting() {
        // The preference write is moved to Dispatchers.IO, and apply() then queues the commit.
        withContext(Dispatchers.IO) {
            context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("aiEnabled", true).apply()
        }
    }

    fun removeAccount(provider: String, thenLogin: String? = null) {
        // The admin session is cleared synchronously without task, so it never sets busy or goes
        // through error handling. Other providers are removed inside task. A thenLogin provider
        // signs in once the removal is done.
        if (provider == "admin") {
            AccountSession.clear(context)
            profile = AccountSession.profile(context)
            isSessionExpired = AccountSession.isSessionExpired(context)
            providerToUnlink = null
            message = "관리자 세션이 해제되었어요."
            onChanged()
            // The follow-up sign-in starts only after the session has been cleared, and it goes
            // through task for busy and error handling.
            thenLogin?.let { task { providerLogin(context, it) } }
            return
        }
        task {
            AccountSession.unlinkProvider(context, provider)
            // With a thenLogin provider, the sign-in's returned text becomes the message. Without
            // one, the fixed unlink text is used.
            thenLogin?.let { providerLogin(context, it) } ?: "계정이 해제되었어요."
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp),modifier = Modifier.fillMaxWidth()) {
        if (showDivider) {
            Column(modifier = Modifier.fillMaxWidth()) {}
        }

        val currentProfile = profile
        val hasKakao = currentProfile?.isProviderLinked("kakao") == true
        val hasNaver = currentProfile?.isProviderLinked("naver") == true

        // With no profile or an expired session, it signs in directly. If the provider is already
        // linked, nothing happens. If other providers are linked, setting providerToUnlink opens
        // the confirm dialog. For example, with kakao linked, a google tap leads to
        // onRemove("kakao", "google"), then removeAccount unlinks kakao and signs in with google.
        fun relinkOrAdd(provider: String) {
            val current = profile
            if (current == null) {
                task { providerLogin(context, provider) }
            } else {
                if (isSessionExpired) {
                    task { providerLogin(context, provider) }
                    return
                }
                if (current.isProviderLinked(provider)) return
                val existing = AccountSession.connectedProviders(current)
                if (existing.isNotEmpty()) {
                    providerToUnlink = provider
                } else {
                    task { providerLogin(context, provider) }
                }
            }
        }

        // Only Google goes through relinkOrAdd. Naver and Kakao call their sign-in directly inside
        // task.
        GoogleSignInButton(width = 220, onClick = { relinkOrAdd("google") })

        // Disabled while a task runs and in admin debug builds. The label changes to "add account"
        // once the provider is already linked.
        OutlinedButton(
            onClick = { task { signInNaverAccount(context) } },
            enabled = !busy && !isAdminDebugBuild,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = SocialButtonShape,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) { Text(if (hasNaver) "네이버 계정 추가" else "네이버 로그인", maxLines = 1, softWrap = false) }

        OutlinedButton(
            onClick = { task { signInKakaoAccount(context) } },
            enabled = !busy && !isAdminDebugBuild,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = SocialButtonShape,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) { Text(if (hasKakao) "카카오 계정 추가" else "카카오 로그인", maxLines = 1, softWrap = false) }

        // Login and registration both run through task, so their results and failures land in
        // message or the restriction dialog.
        AdminLoginForm(
            onLogin = { id, password -> task { adminLogin(context, id, password) } },
            onAdminRegister = { name, email, password ->
                task { adminRegister(context, name, email, password) }
            },
            inquiryHint = null,
        )

        if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
    }

    if (showSessionRestrictedDialog) {
        // The logout choice is offered only when providerToUnlink equals "admin". Logging out just
        // clears that value and closes the dialog.
        SessionRestrictedDialog(
            message = sessionRestrictedMessage,
            showLogout = providerToUnlink == "admin",
            onDismiss = { showSessionRestrictedDialog = false },
            onLogout = {
                providerToUnlink = null
                showSessionRestrictedDialog = false
            },
        )
    }

    // Shown whenever providerToUnlink is set. The linked list is recomputed from the current
    // profile on each recomposition.
    if (providerToUnlink != null) RelinkProviderConfirmDialog(
        target = providerToUnlink,
        existingProviders = AccountSession.connectedProviders(profile),
        onDismiss = { providerToUnlink = null },
        onRemove = { provider, targetProvider ->
            providerToUnlink = null
            removeAccount(provider, thenLogin = targetProvider)
        },
    )

}
