/*
 * Renders the account settings page as one composable that reads the stored profile and expiry
 * flag, then shows sign-in choices when no profile exists or provider, link, unlink and session
 * actions when one does. Every dialog (reviewer code, name change, confirmation, session
 * restriction, admin inquiry, unlink) is driven by a remembered state value that buttons set and
 * that success or cancel clears. Server writes run in the remembered coroutine scope under one
 * shared busy flag, which disables the buttons until the call ends. Failures go to
 * handleWriteFailure, which may raise the session-restricted dialog. Success paths either reread
 * or drop the profile and then call onChanged so the caller can refresh.
 */
package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * onDismiss is only honoured while no write is running. onChanged fires after each successful
 * profile change. onSessionRestricted is only passed through to AccountConnectedSessionActions.
 */
@Composable
fun AccountSettings(onDismiss: () -> Unit, onChanged: () -> Unit = {}, onSessionRestricted: ((String) -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The profile is read once when this composable enters composition. Later changes are seen
    // only through explicit rereads: refreshAfterLogin, the startup refresh and a successful
    // unlink.
    val profile = remember { mutableStateOf(AccountSession.profile(context)) }
    // The expiry flag is mirrored in state here and persisted through
    // AccountSession.markSessionExpired. Each path that changes one updates the other as well.
    val sessionExpired = remember { mutableStateOf(AccountSession.isSessionExpired(context)) }
    // One busy flag is shared by all page buttons and dialogs, so only one write runs at a time
    // from this screen. It is also handed to AccountConnectedSessionActions.
    val busy = remember { mutableStateOf(false) }
    // An empty or blank message hides the status text. Writes clear it before they start, and
    // success or failure handlers fill it in.
    val msg = remember { mutableStateOf("") }
    // This holds the key of the action waiting for confirmation, and an empty string means no
    // confirmation dialog. The handler below treats "logout" and "wipe" specially and treats any
    // other key as account deletion.
    val confirmation = remember { mutableStateOf("") }
    val showEditNameDialog = remember { mutableStateOf(false) }
    val showSessionRestrictedDialog = remember { mutableStateOf(false) }
    val sessionRestrictedMessage = remember { mutableStateOf("") }
    val sessionRestrictedIsBlocked = remember { mutableStateOf(false) }
    val showAdminInquiryDialog = remember { mutableStateOf(false) }
    val inquirySending = remember { mutableStateOf(false) }
    // This holds the provider code chosen for unlinking, and null means the unlink dialog is
    // closed.
    val providerToUnlink = remember { mutableStateOf<String?>(null) }
    // The reviewer dialog is drawn only while no profile exists, so signing in hides it even if
    // this flag stays true.
    val showReviewerLoginDialog = remember { mutableStateOf(false) }
    // After a sign-in, link or re-login the page rereads the profile and the expiry flag and
    // reports the change.
    val refreshAfterLogin: () -> Unit = {
        profile.value = AccountSession.profile(context)
        sessionExpired.value = AccountSession.isSessionExpired(context)
        onChanged()
    }

    // This uses its own sending flag rather than busy, so an inquiry in flight does not lock the
    // rest of the page. On failure the inquiry dialog stays open so the user can resend.
    fun requestAdminInquiry(reason: String, detail: String, adminNote: String) {
        inquirySending.value = true
        scope.launch {
            // runCatching turns any thrown exception into the failure branch, so a network or
            // server error shows a toast instead of crashing the coroutine.
            val result = runCatching { NativeFeatureClient(context).sendSessionRestrictedAdminInquiry(reason, detail, adminNote) }
            result.onSuccess {
                showAdminInquiryDialog.value = false
                Toast.makeText(context, "관리자 문의를 접수했습니다.", Toast.LENGTH_LONG).show()
            }.onFailure { t ->
                val message = when (t) {
                    is ServerException -> t.message.orEmpty().ifBlank { "관리자 문의 접수에 실패했습니다." }
                    else -> t.message?.ifBlank { "관리자 문의 접수에 실패했습니다." } ?: "관리자 문의 접수에 실패했습니다."
                }
                // For a ServerException a null or blank message falls back to the fixed text. For
                // other exceptions a null or blank message also falls back. For example, an
                // IOException with message "" shows the fallback.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
            // This is reset after either outcome, so the send button is usable again.
            inquirySending.value = false
        }
    }

    // Refresh the stored profile once; a 401 marks the session as expired.
    LaunchedEffect(Unit) {
        // This runs only when a stored profile exists. A successful refresh clears the expiry both
        // in storage and in state and rereads the refreshed profile.
        if (profile.value != null) runCatching {
            GoogleAccountClient(context).refreshProfile()
            AccountSession.markSessionExpired(context, false)
            profile.value = AccountSession.profile(context)
            sessionExpired.value = false
        }.onFailure { t ->
            if (t is ServerException && t.status == 401) {
                // Only a 401 marks the session expired. Other statuses and network errors leave
                // both flags as they were.
                AccountSession.markSessionExpired(context, true)
                sessionExpired.value = true
            }
        }
    }

    FullPage("내 계정", {
        // Closing the page is ignored while a write is running.
        if (!busy.value) onDismiss()
    }) {
        // This is recomputed on each recomposition, so it follows profile changes at once.
        val signedIn = profile.value != null
        // When signed in, this button relaunches normal login. When signed out, it opens the
        // reviewer code dialog instead of starting a provider login.
        Button(
            onClick = {
                when {
                    busy.value -> Unit
                    signedIn -> AccountSession.launchLogin(context, highPrivilegeIntent = false, onSignedIn = refreshAfterLogin)
                    else -> showReviewerLoginDialog.value = true
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (signedIn) stringResource(R.string.account_signed_in) else stringResource(R.string.account_google_login), fontSize = 17.sp, textAlign = TextAlign.Center)
        }
        when {
            // This is the signed-out branch. The provider shown comes from the session's stored
            // selection because there is no profile to read it from.
            profile.value == null -> {
                val selectedAuthProvider = AccountSession.selectedAuthProvider(context)
                Text(text = accountRequiredText(selectedAuthProvider), textAlign = TextAlign.Center)
                Text(text = "처음 오신 경우 ${accountProviderTitle(selectedAuthProvider)} 계정을 먼저 연결해 주세요.", textAlign = TextAlign.Center)
                Text(text = accountProviderHelpText(selectedAuthProvider), textAlign = TextAlign.Center)

                Button(
                    onClick = { AccountSession.launchLogin(context, highPrivilegeIntent = false, onSignedIn = refreshAfterLogin) },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (busy.value) "처리 중..." else accountProviderButtonText(selectedAuthProvider), fontSize = 17.sp, textAlign = TextAlign.Center) }

                // This build-time flag decides whether the Naver button starts login or only shows
                // a toast. The Kakao button below follows the same rule.
                val naverEnabled = BuildConfig.NAVER_AUTH_ENABLED
                Button(
                    onClick = { if (naverEnabled) AccountSession.launchLogin(context, "NAVER", false, refreshAfterLogin) else Toast.makeText(context, "네이버 계정 연결은 서버 연동 준비 중입니다.", Toast.LENGTH_LONG).show() },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("네이버 계정으로 연결", fontSize = 17.sp, textAlign = TextAlign.Center) }

                val kakaoEnabled = BuildConfig.KAKAO_AUTH_ENABLED
                Button(
                    onClick = { if (kakaoEnabled) AccountSession.launchLogin(context, "KAKAO", false, refreshAfterLogin) else Toast.makeText(context, "카카오 계정 연결은 서버 연동 준비 중입니다.", Toast.LENGTH_LONG).show() },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("카카오 계정으로 연결", fontSize = 17.sp, textAlign = TextAlign.Center) }

                if (msg.value.isNotBlank()) Text(text = msg.value, textAlign = TextAlign.Center)
                // This button only clears the status message and does not reread the profile.
                TextButton(enabled = !busy.value, onClick = { msg.value = "" }) { Text("새로고침", fontSize = 17.sp, textAlign = TextAlign.Center) }
            }
            else -> {
                // The profile's provider is preferred. A null or blank provider falls back to the
                // session selection, so a profile with provider "" uses selectedAuthProvider.
                val selectedAuthProvider = profile.value?.provider?.ifBlank { AccountSession.selectedAuthProvider(context) } ?: AccountSession.selectedAuthProvider(context)
                Text(text = "${accountProviderTitle(selectedAuthProvider)}에 연결되어 있습니다.", textAlign = TextAlign.Center)
                // An expired session offers a retry with highPrivilegeIntent = true instead of the
                // user details text.
                if (sessionExpired.value) {
                    Text(text = accountRestrictedLoginText(selectedAuthProvider), textAlign = TextAlign.Center)

                    Button(
                        onClick = { AccountSession.launchLogin(context, highPrivilegeIntent = true, onSignedIn = refreshAfterLogin) },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (busy.value) "처리 중..." else "${accountProviderTitle(selectedAuthProvider)} 사용자 로그인 다시 시도", fontSize = 17.sp, textAlign = TextAlign.Center) }

                } else {
                    Text(text = accountAuthenticatedUserText(selectedAuthProvider, profile.value), textAlign = TextAlign.Center)
                }
                if (msg.value.isNotBlank()) Text(text = msg.value, textAlign = TextAlign.Center)
                // accountCanEditDisplayName decides whether the name-change button and its note
                // appear for this provider.
                if (accountCanEditDisplayName(selectedAuthProvider)) {
                    Button(enabled = !busy.value, onClick = { showEditNameDialog.value = true }, modifier = Modifier.fillMaxWidth()) { Text(text = stringResource(R.string.account_change_name), fontSize = 17.sp, textAlign = TextAlign.Center) }
                    Text(text = "Google 계정에서는 표시 이름만 변경할 수 있으며, 변경 후에는 다시 로그인해야 새 이름이 반영됩니다.", textAlign = TextAlign.Center)
                }
                // In a Naver session this note shows unless both Google and Kakao are already
                // linked.
                if (selectedAuthProvider.equals("NAVER", ignoreCase = true) && (profile.value?.linkedGoogle != true || profile.value?.linkedKakao != true)) {
                    Text(text = "현재 네이버 계정 세션 이메일은 다른 이메일입니다. 기존 Google 또는 카카오 기록을 이어서 사용하려면 현재 이메일로 서로 바꾸지 말고 연결하기를 사용해 주세요.", textAlign = TextAlign.Center)
                }
                // In a Kakao session this note shows until Google is linked.
                if (selectedAuthProvider.equals("KAKAO", ignoreCase = true) && profile.value?.linkedGoogle != true) {
                    Text(text = "현재 카카오 계정 세션 이메일은 Google과 다른 이메일입니다. 기존 Google 기록을 이어서 사용하려면 Google 계정으로 로그인한 뒤 연결하기를 사용해 주세요.", textAlign = TextAlign.Center)
                }
                // The helper may return null, in which case no text is drawn.
                providerConnectionHelpText(selectedAuthProvider, profile.value?.email, sessionExpired.value)?.let { Text(text = it, textAlign = TextAlign.Center) }
                // Link buttons appear only for providers not yet linked. After a link the profile
                // is reread, so the linked provider's button gives way to its unlink button.
                if (selectedAuthProvider.equals("GOOGLE", ignoreCase = true) && profile.value?.linkedKakao != true) {
                    // This button is offered only in a Google session that has no Kakao link yet.
                    // It sets busy and clears the message before the call, and busy is reset
                    // whatever the outcome.
                    Button(
                        enabled = !busy.value,
                        onClick = {
                            busy.value = true
                            msg.value = ""
                            scope.launch {
                                // On success the profile is reread through refreshAfterLogin,
                                // which also calls onChanged. Failures go through the shared
                                // handler that may open the restricted-session dialog.
                                runCatching { AccountSession.connectKakao(context) }
                                    .onSuccess { msg.value = "카카오 계정 연결 링크를 생성했습니다. 카카오 앱 또는 브라우저에서 인증을 마치면 Google 계정과 연결됩니다."; refreshAfterLogin() }
                                    .onFailure { handleWriteFailure(context, it, msg, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog) }
                                busy.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.account_connect_kakao), fontSize = 17.sp, textAlign = TextAlign.Center) }
                }
                // This is the Naver link for a Google session and follows the same busy, message
                // and reread sequence as the Kakao link.
                if (selectedAuthProvider.equals("GOOGLE", ignoreCase = true) && profile.value?.linkedNaver != true) {
                    Button(
                        enabled = !busy.value,
                        onClick = {
                            busy.value = true
                            msg.value = ""
                            scope.launch {
                                runCatching { AccountSession.connectNaver(context) }
                                    .onSuccess { msg.value = "네이버 계정 연결 링크를 생성했습니다. 네이버 앱 또는 브라우저에서 인증을 마치면 Google 계정과 연결됩니다."; refreshAfterLogin() }
                                    .onFailure { handleWriteFailure(context, it, msg, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog) }
                                busy.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.account_connect_naver), fontSize = 17.sp, textAlign = TextAlign.Center) }
                }
                // This is the Google link for a Naver session and uses the same sequence.
                if (selectedAuthProvider.equals("NAVER", ignoreCase = true) && profile.value?.linkedGoogle != true) {
                    Button(
                        enabled = !busy.value,
                        onClick = {
                            busy.value = true
                            msg.value = ""
                            scope.launch {
                                runCatching { AccountSession.connectGoogle(context) }
                                    .onSuccess { msg.value = "Google 계정 연결 링크를 생성했습니다. Google 계정 인증을 마치면 네이버 계정과 연결됩니다."; refreshAfterLogin() }
                                    .onFailure { handleWriteFailure(context, it, msg, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog) }
                                busy.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Google 계정으로 연결", fontSize = 17.sp, textAlign = TextAlign.Center) }
                }
                // An unlink button shows only for the provider that both matches the current
                // session and is marked linked. Choosing it stores that provider code, which opens
                // the unlink dialog below.
                if (profile.value?.linkedGoogle == true && selectedAuthProvider.equals("GOOGLE", ignoreCase = true)) {
                    AccountLinkedProviderUnlinkButton("GOOGLE", selectedAuthProvider, profile.value?.unlinkProviders.orEmpty(), profile.value?.email, busy.value) { providerToUnlink.value = it }
                }
                if (profile.value?.linkedKakao == true && selectedAuthProvider.equals("KAKAO", ignoreCase = true)) {
                    AccountLinkedProviderUnlinkButton("KAKAO", selectedAuthProvider, profile.value?.unlinkProviders.orEmpty(), profile.value?.email, busy.value) { providerToUnlink.value = it }
                }
                if (profile.value?.linkedNaver == true && selectedAuthProvider.equals("NAVER", ignoreCase = true)) {
                    AccountLinkedProviderUnlinkButton("NAVER", selectedAuthProvider, profile.value?.unlinkProviders.orEmpty(), profile.value?.email, busy.value) { providerToUnlink.value = it }
                }
                // While expired, the screen offers only re-authentication and logout. The
                // connected-session actions are shown only for a live session.
                if (sessionExpired.value) {
                    // Re-authentication uses highPrivilegeIntent = true and rereads the session on
                    // success. When the session is not expired, the other branch instead hands the
                    // shared state holders to AccountConnectedSessionActions, which can change
                    // them directly.
                    Button(
                        enabled = !busy.value,
                        onClick = {
                            AccountSession.launchLogin(context, highPrivilegeIntent = true, onSignedIn = refreshAfterLogin)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.account_reauth_check), fontSize = 17.sp, textAlign = TextAlign.Center) }

                    // Logout clears the profile, the expiry state and the persisted expiry only
                    // when the result reports an update. Otherwise the result message is shown and
                    // the session stays as it is.
                    TextButton(
                        enabled = !busy.value,
                        onClick = {
                            AccountLogout.requestLogout(context) { result ->
                                if (result.updated) {
                                    profile.value = null
                                    sessionExpired.value = false
                                    AccountSession.markSessionExpired(context, false)
                                    onChanged()
                                } else msg.value = result.message
                            }
                        }, modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.account_logout), fontSize = 17.sp, textAlign = TextAlign.Center) }
                } else AccountConnectedSessionActions(scope = scope, context = context, busy = busy, msg = msg, showEditName = showEditNameDialog, openConfirm = { confirmation.value = it }, confirmation = confirmation, onChanged = onChanged, onSessionRestricted = onSessionRestricted, profileState = profile, sessionExpired = sessionExpired, sessionRestrictedIsBlocked = sessionRestrictedIsBlocked, sessionRestrictedMessage = sessionRestrictedMessage, showSessionRestrictedDialog = showSessionRestrictedDialog)
            }
        }
    }

    // The flag and the absence of a profile are both required, so a sign-in from elsewhere hides
    // this dialog.
    if (showReviewerLoginDialog.value && profile.value == null) {
        // The remember call sits inside the condition, so the typed code is discarded each time
        // the dialog leaves composition.
        val reviewerPassword = remember { mutableStateOf("") }
        // Confirm is enabled only when the trimmed input is non-empty, so "   " keeps it disabled.
        // Dismissing the dialog is blocked while busy.
        AlertDialog(
            onDismissRequest = { if (!busy.value) showReviewerLoginDialog.value = false },
            confirmButton = {
                TextButton(
                    enabled = !busy.value && reviewerPassword.value.trim().isNotEmpty(),
                    onClick = {
                        busy.value = true
                        msg.value = ""
                        scope.launch {
                            // The code is sent as typed, together with the fixed second argument.
                            runCatching { AccountSession.devLogin(context, reviewerPassword.value, "BQPlayReview") }
                                .onSuccess {
                                    // Success closes the dialog and rereads the session. On
                                    // failure the dialog stays open and the shared handler reports
                                    // the error.
                                    showReviewerLoginDialog.value = false
                                    refreshAfterLogin()
                                }
                                .onFailure { handleWriteFailure(context, it, msg, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog) }
                            busy.value = false
                        }
                    },
                ) { Text(if (busy.value) "확인 중..." else "로그인") }
            },
            dismissButton = {
                TextButton(enabled = !busy.value, onClick = { showReviewerLoginDialog.value = false }) { Text("취소") }
            },
            title = { Text("검수자 인증코드") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = "Google Play 검수자 전용 인증코드를 입력해 주세요.", textAlign = TextAlign.Center)
                    OutlinedTextField(value = reviewerPassword.value, onValueChange = { reviewerPassword.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("검수자 인증코드") })
                }
            },
        )
    }
    // The dialog needs both the flag and a profile, so it disappears if the profile is dropped.
    if (showEditNameDialog.value && profile.value != null) {
        val currentNameForDialog = profile.value?.name ?: ""
        // Keying by the current name seeds the field with it and reseeds the field if the profile
        // name changes.
        val newNameInput = remember(currentNameForDialog) { mutableStateOf(currentNameForDialog) }
        // Confirm needs at least two characters after trimming. For example, " A " trims to "A"
        // and stays disabled, while "Al" is enabled.
        AlertDialog(
            onDismissRequest = { if (!busy.value) showEditNameDialog.value = false },
            confirmButton = {
                TextButton(
                    enabled = !busy.value && newNameInput.value.trim().length >= 2,
                    onClick = {
                        busy.value = true
                        scope.launch {
                            runCatching {
                                // The trimmed name is what gets sent.
                                NativeFeatureClient(context).updateDisplayName(newNameInput.value.trim())
                            }.onSuccess {
                                // After a successful change the local session is cleared and the
                                // profile dropped. The page then falls back to the signed-out
                                // branch and the user must sign in again to see the new name.
                                AccountSession.clear(context)
                                profile.value = null
                                sessionExpired.value = false
                                showEditNameDialog.value = false
                                msg.value = ""
                                onChanged()
                            }.onFailure { t -> handleWriteFailure(context, t, msg, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog) }
                            // Busy is reset after either outcome. On failure the dialog stays open
                            // with the typed name.
                            busy.value = false
                        }
                    },
                ) { Text(if (busy.value) "반영 중..." else "다시 로그인") }
            },
            dismissButton = {
                TextButton(enabled = !busy.value, onClick = { showEditNameDialog.value = false }) { Text("취소") }
            },
            title = { Text("이름 변경") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = "새 이름을 입력한 뒤 변경을 완료하려면 다시 로그인해 주세요.", textAlign = TextAlign.Center)
                    OutlinedTextField(value = newNameInput.value, onValueChange = { newNameInput.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("새 이름") })
                    Text(text = "변경된 이름은 즉시 표시되지 않으며, 다시 Google 로그인 완료 후부터 새 계정명이 반영됩니다.", textAlign = TextAlign.Center)
                }
            },
        )
    }

    // Cancel empties the key and closes the dialog. Confirm runs the keyed action in the scope
    // with busy set.
    if (confirmation.value.isNotEmpty()) AccountConfirmation(confirmation.value, { confirmation.value = "" }) {
        busy.value = true
        scope.launch {
            // The key is read once at the start of the coroutine. It is cleared only after the
            // chosen branch completes without throwing, so a failed action leaves the dialog open.
            val pendingAction = confirmation.value
            runCatching {
                when (pendingAction) {
                    "logout" -> { AccountLogout.requestLogout(context); profile.value = null; sessionExpired.value = false }
                    "wipe" -> { NativeFeatureClient(context).wipeValidatedAccountData(); AccountSession.clear(context); profile.value = null; sessionExpired.value = false; msg.value = context.getString(R.string.account_wipe_completed) }
                    else -> {
                        // Deletion needs a non-blank provider and, unless the provider is Google,
                        // a non-blank email. For example, provider "KAKAO" with email "" stops
                        // here without a server call. Provider "GOOGLE" with email "" proceeds and
                        // sets useSessionContext to true.
                        val accountProvider = accountConnectedProviderCode(profile.value, AccountSession.selectedAuthProvider(context))
                        val accountEmail = accountConnectedEmail(profile.value)
                        val isGoogleAccount = accountProvider.equals("GOOGLE", ignoreCase = true)
                        val canDeleteAccount = accountProvider.isNotBlank() && (isGoogleAccount || accountEmail.isNotBlank())
                        // This branch resets only the in-memory profile and expiry state and
                        // reports why deletion stopped.
                        if (!canDeleteAccount) {
                            profile.value = null
                            sessionExpired.value = false
                            msg.value = "이메일을 확인할 수 없어 탈퇴를 중단했습니다. 개인정보 삭제는 확인 가능한 계정 기준으로만 처리합니다."
                        } else {
                            // The server call runs before the local clear, so if it throws, the
                            // stored session remains and the failure branch runs.
                            NativeFeatureClient(context).deleteAccount(provider = accountProvider, email = accountEmail, useSessionContext = isGoogleAccount)
                            AccountSession.clear(context)
                            profile.value = null
                            sessionExpired.value = false
                            msg.value = "회원탈퇴가 완료되었습니다. 서버와 로컬 계정 정보를 모두 정리했고, 다음 로그인은 Google 또는 카카오 새 계정으로 시작됩니다."
                        }
                    }
                }
                // This line is reached only when the selected branch did not throw. It closes the
                // dialog and notifies the caller.
                confirmation.value = ""
                onChanged()
            }
                .onFailure { t ->
                    if (t is ServerException && t.status == 401) AccountSession.markSessionExpired(context, true)
                // For a 401 the persisted expiry flag is set first, and then the shared handler
                // reports the failure.
                handleWriteFailure(context, t, msg, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog)
            }
            // Busy is released after success or failure.
            busy.value = false
        }
    }

    // A successful re-login closes this dialog and rereads the session like a sign-in; "close app"
    // only dismisses it. Logout is the only choice here that ends the session.
    if (showSessionRestrictedDialog.value) {
        // The dialog's text and blocked flag come from state that handleWriteFailure fills before
        // raising it.
        SessionRestrictedDialog(
            message = sessionRestrictedMessage.value,
            isBlocked = sessionRestrictedIsBlocked.value,
            onReLoginSuccess = { showSessionRestrictedDialog.value = false; refreshAfterLogin() },
            onReLogin = {
                showSessionRestrictedDialog.value = false
                AccountLogout.requestLogout(context) { result ->
                    if (result.updated) {
                        // Other listeners are told the session was cleared before this page drops
                        // its own profile.
                        SessionLifecycleBus.notifySessionCleared()
                        profile.value = null
                        sessionExpired.value = false
                        msg.value = "로그아웃이 완료되었습니다. 다음 로그인은 새 세션으로 진행됩니다."
                        onChanged()
                    } else msg.value = result.message
                }
            },
            onOpenInquiry = { showSessionRestrictedDialog.value = false; showAdminInquiryDialog.value = true },
            onDismiss = { showSessionRestrictedDialog.value = false },
        )
    }

    // The inquiry form is prefilled from the profile, or left empty when there is none. Sending is
    // routed through requestAdminInquiry.
    if (showAdminInquiryDialog.value) {
        SendAdminInquiryDialog(
            initialName = profile.value?.name ?: "",
            initialEmail = profile.value?.email ?: "",
            isSending = inquirySending.value,
            onSend = { reason, detail, adminNote -> requestAdminInquiry(reason, detail, adminNote) },
            onDismiss = { showAdminInquiryDialog.value = false },
        )
    }

    // The code "NAVER" maps to Naver, "KAKAO" maps to Kakao, and any other code, including
    // "GOOGLE", is titled Google.
    providerToUnlink.value?.let { targetProvider ->
        val providerTitle = when (targetProvider) {
            "NAVER" -> "네이버"
            "KAKAO" -> "카카오"
            else -> "Google"
        }
        // Dismissal is ignored while the unlink call is running.
        AlertDialog(
            onDismissRequest = { if (!busy.value) providerToUnlink.value = null },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        busy.value = true
                        msg.value = ""
                        scope.launch {
                            runCatching {
                                // Any exception here, including a server refusal, goes to the
                                // shared failure handler, and the dialog stays open.
                                AccountSession.unlinkProvider(context, targetProvider)
                            }.onSuccess {
                                // Rereading the profile updates the linked flags, so the unlink
                                // button for this provider disappears and its link button can
                                // return.
                                profile.value = AccountSession.profile(context)
                                providerToUnlink.value = null
                                msg.value = "$providerTitle 연결을 해제했습니다. 해당 계정은 다시 $providerTitle 계정 연결 기준으로 이어져야 합니다."
                                onChanged()
                            }.onFailure { t ->
                                handleWriteFailure(context, t, msg, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog)
                            }
                            // Busy is released after either outcome, so the page's buttons are
                            // enabled again.
                            busy.value = false
                        }
                    },
                ) { Text(if (busy.value) "해제 중..." else "확인") }
            },
            dismissButton = {
                TextButton(enabled = !busy.value, onClick = { providerToUnlink.value = null }) { Text("취소") }
            },
            title = { Text("${providerTitle} 연결 해제") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = "${providerTitle} 연결을 해제하시겠습니까?", textAlign = TextAlign.Center)
                    Text(text = "연결 해제 후 해당 계정은 다시 $providerTitle 계정 연결 기준으로 이어져야 합니다.", textAlign = TextAlign.Center)
                    Text(text = "서버에서 해당 계정의 마지막 연결인지 확인한 뒤에만 해제할 수 있습니다.", textAlign = TextAlign.Center)
                }
            },
        )
    }

}
