package com.brirevel.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Pieces the account page (AccountSettings.kt) is built from: the provider texts, the sign-in,
// link and unlink actions over the provider clients, and the logout/close requests.

private const val SELECTED_AUTH_PROVIDER = "selected_auth_provider"

/** The provider last chosen for sign-in; else the signed-in account's provider; else Google. */
fun AccountSession.selectedAuthProvider(context: Context): String =
    preferences(context).getString(SELECTED_AUTH_PROVIDER, null)?.ifBlank { null }
        ?: profile(context)?.provider
        ?: "GOOGLE"

/**
 * Starts the sign-in of [provider] (the selected one when null) and tells the result in a toast;
 * [onSignedIn] runs after a success.
 * A high-privilege sign-in renews an expired session, so it is prepared like a direct re-login.
 */
fun AccountSession.launchLogin(context: Context, provider: String? = null, highPrivilegeIntent: Boolean, onSignedIn: () -> Unit = {}) {
    val chosen = (provider ?: selectedAuthProvider(context)).uppercase()
    preferences(context).edit().putString(SELECTED_AUTH_PROVIDER, chosen).apply()
    MainScope().launch {
        runCatching {
            if (highPrivilegeIntent) withContext(Dispatchers.IO) { prepareDirectReLogin(context) }
            when (chosen) {
                "KAKAO" -> KakaoAccountClient(context).signIn()
                "NAVER" -> NaverAccountClient(context).signIn()
                else -> GoogleAccountClient(context).signIn()
            }
        }.onSuccess {
            Toast.makeText(context, "${accountProviderTitle(chosen)} 계정으로 로그인했습니다.", Toast.LENGTH_SHORT).show()
            onSignedIn()
        }.onFailure { t ->
            Toast.makeText(context, t.message ?: "로그인에 실패했습니다.", Toast.LENGTH_LONG).show()
        }
    }
}

/** Reviewer sign-in with the code the reviewer types; [source] names the entry point. */
suspend fun AccountSession.devLogin(context: Context, code: String, @Suppress("UNUSED_PARAMETER") source: String) {
    GoogleAccountClient(context).signInAsReviewer(code)
}

suspend fun AccountSession.connectKakao(context: Context): Int = KakaoAccountClient(context).link()

suspend fun AccountSession.connectNaver(context: Context): Int = NaverAccountClient(context).link()

suspend fun AccountSession.connectGoogle(context: Context): Int = GoogleAccountClient(context).linkGoogle()

suspend fun AccountSession.unlinkProvider(context: Context, provider: String) {
    GoogleAccountClient(context).unlinkSocial(provider)
}

val AccountProfile.linkedGoogle: Boolean get() = isProviderLinked("GOOGLE")
val AccountProfile.linkedKakao: Boolean get() = isProviderLinked("KAKAO")
val AccountProfile.linkedNaver: Boolean get() = isProviderLinked("NAVER")

/** Linked providers other than the one the account signs in with: those can be unlinked. */
val AccountProfile.unlinkProviders: List<String>
    get() = linkedProviders.map { it.provider.uppercase() }.filter { !it.equals(provider, ignoreCase = true) }.distinct()

fun accountProviderTitle(provider: String): String = when (provider.uppercase()) {
    "NAVER" -> "네이버"
    "KAKAO" -> "카카오"
    "REVIEWER" -> "검수자"
    else -> "Google"
}

fun accountRequiredText(provider: String): String =
    "보관함을 서버에 안전하게 보관하고 가족과 공유하려면 ${accountProviderTitle(provider)} 계정 로그인이 필요합니다."

fun accountProviderHelpText(provider: String): String =
    "${accountProviderTitle(provider)} 계정으로 로그인하면 다른 기기에서도 같은 보관함을 이어서 쓸 수 있습니다."

fun accountProviderButtonText(provider: String): String = "${accountProviderTitle(provider)} 계정으로 시작하기"

fun accountRestrictedLoginText(provider: String): String =
    "로그인 세션이 만료되었습니다. ${accountProviderTitle(provider)} 계정으로 다시 로그인해 주세요."

fun accountAuthenticatedUserText(provider: String, profile: AccountProfile?): String =
    "${profile?.name.orEmpty()} (${profile?.email.orEmpty()}) · ${accountProviderTitle(provider)} 계정으로 로그인되어 있습니다."

fun accountCanEditDisplayName(provider: String): Boolean = provider.isNotBlank()

/** Only an expired session gets extra help: which account to sign in with again. */
fun providerConnectionHelpText(provider: String, email: String?, sessionExpired: Boolean): String? =
    if (sessionExpired && !email.isNullOrBlank()) "${accountProviderTitle(provider)} 계정 $email 으로 다시 로그인하면 기존 보관함이 그대로 이어집니다." else null

fun accountConnectedProviderCode(profile: AccountProfile?, selectedProvider: String): String =
    profile?.provider?.ifBlank { null } ?: selectedProvider

fun accountConnectedEmail(profile: AccountProfile?): String = profile?.email.orEmpty()

/**
 * A failed account write: 401 and 403 open the session dialog (403 as blocked); anything else is
 * shown on the page's message line and in a toast.
 */
fun handleWriteFailure(
    context: Context,
    t: Throwable,
    msg: MutableState<String>,
    sessionRestrictedIsBlocked: MutableState<Boolean>,
    sessionRestrictedMessage: MutableState<String>,
    showSessionRestrictedDialog: MutableState<Boolean>,
) {
    val text = t.message?.ifBlank { null } ?: "처리 중 오류가 발생했습니다. 잠시 후 다시 시도해 주세요."
    if (t is ServerException && (t.status == 401 || t.status == 403)) {
        sessionRestrictedIsBlocked.value = t.status == 403
        sessionRestrictedMessage.value = text
        showSessionRestrictedDialog.value = true
    } else {
        msg.value = text
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}

/** One "연결 해제" button per provider linked to the [provider] account besides itself. */
@Composable
fun AccountLinkedProviderUnlinkButton(
    provider: String,
    selectedProvider: String,
    unlinkProviders: List<String>,
    email: String?,
    busy: Boolean,
    onUnlink: (String) -> Unit,
) {
    unlinkProviders.filter { !it.equals(provider, ignoreCase = true) && !it.equals(selectedProvider, ignoreCase = true) }.forEach { p ->
        OutlinedButton(enabled = !busy, onClick = { onUnlink(p) }, modifier = Modifier.fillMaxWidth()) {
            Text("${accountProviderTitle(p)} 연결 해제", fontSize = 17.sp, textAlign = TextAlign.Center)
        }
    }
    if (!email.isNullOrBlank() && unlinkProviders.isNotEmpty()) Text("$email 계정에 연결된 로그인 수단입니다.", textAlign = TextAlign.Center)
}

/** The live-session part of the page: server sync switch, logout and account deletion. */
@Composable
fun AccountConnectedSessionActions(
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    showEditName: MutableState<Boolean>,
    openConfirm: (String) -> Unit,
    confirmation: MutableState<String>,
    onChanged: () -> Unit,
    onSessionRestricted: ((String) -> Unit)?,
    profileState: MutableState<AccountProfile?>,
    sessionExpired: MutableState<Boolean>,
    sessionRestrictedIsBlocked: MutableState<Boolean>,
    sessionRestrictedMessage: MutableState<String>,
    showSessionRestrictedDialog: MutableState<Boolean>,
) {
    AccountSyncSection(busy.value)
    TextButton(enabled = !busy.value, onClick = { openConfirm("logout") }, modifier = Modifier.fillMaxWidth()) {
        Text("로그아웃", fontSize = 17.sp, textAlign = TextAlign.Center)
    }
    TextButton(enabled = !busy.value, onClick = { openConfirm("delete") }, modifier = Modifier.fillMaxWidth()) {
        Text("회원 탈퇴", color = coral, fontSize = 17.sp, textAlign = TextAlign.Center)
    }
}

/** Account calls of the page, over the app's own server clients. */
class NativeFeatureClient(private val context: Context) {
    /** The inquiry of a restricted or expired session goes to the admin as LOGIN_RESTRICTED. */
    suspend fun sendSessionRestrictedAdminInquiry(name: String, email: String, content: String) {
        SupportClient.sendInquiry(context, "LOGIN_RESTRICTED", name, email, content)
    }

    suspend fun updateDisplayName(name: String) {
        GoogleAccountClient(context).updateName(name)
    }

    /** Empties the account's inventory on the server, which keeps an archive of it first. */
    suspend fun wipeValidatedAccountData() {
        InventorySync.fullResetWithArchive(context)
    }

    /** Google accounts confirm with a fresh Google identity; the others with their session. */
    suspend fun deleteAccount(provider: String, email: String, useSessionContext: Boolean) {
        GoogleAccountClient(context).deleteAccount()
    }
}

/** Ends the session on this device (server revoke, local session and family cleared). */
object AccountLogout {
    class Result(val updated: Boolean, val message: String)

    suspend fun requestLogout(context: Context) {
        GoogleAccountClient(context).signOut()
    }

    fun requestLogout(context: Context, onResult: (Result) -> Unit) {
        MainScope().launch {
            val result = runCatching { requestLogout(context) }
            onResult(Result(result.isSuccess, result.exceptionOrNull()?.message ?: "로그아웃에 실패했습니다."))
        }
    }
}

/** Tells listeners that the signed-in session was cleared. */
object SessionLifecycleBus {
    private val cleared = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionCleared: SharedFlow<Unit> = cleared.asSharedFlow()

    fun notifySessionCleared() {
        cleared.tryEmit(Unit)
    }
}

/**
 * Runs one account action of the page: busy is set while it runs; on success the profile and the
 * expiry flag are reread and the change is reported; a 401/403 opens the session dialog (401 also
 * marks the session expired); any other failure goes to the message line.
 */
fun CoroutineScope.accountSettingsTask(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    onChanged: () -> Unit,
    onSessionRestricted: (String) -> Unit,
    profile: MutableState<AccountProfile?>,
    isSessionExpired: MutableState<Boolean>,
    sessionRestrictedIsBlocked: MutableState<Boolean>,
    sessionRestrictedMessage: MutableState<String>,
    showSessionRestrictedDialog: MutableState<Boolean>,
    action: suspend () -> Unit,
) {
    busy.value = true
    message.value = ""
    launch {
        try {
            action()
            profile.value = AccountSession.profile(context)
            isSessionExpired.value = AccountSession.isSessionExpired(context)
            onChanged()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            val text = e.message?.ifBlank { null } ?: "처리 중 오류가 발생했습니다. 잠시 후 다시 시도해 주세요."
            if (e is ServerException && (e.status == 401 || e.status == 403)) {
                if (e.status == 401) {
                    AccountSession.markSessionExpired(context, true)
                    isSessionExpired.value = true
                }
                sessionRestrictedIsBlocked.value = e.status == 403
                sessionRestrictedMessage.value = text
                showSessionRestrictedDialog.value = true
                onSessionRestricted(text)
            } else message.value = text
        } finally {
            busy.value = false
        }
    }
}

/** Renames the account on the server and rereads the stored profile. */
suspend fun nameUpdateTask(context: Context, newName: String, profile: MutableState<AccountProfile?>) {
    GoogleAccountClient(context).updateName(newName)
    profile.value = AccountSession.profile(context)
}

/** Runs a confirmed "logout" or "delete" (account deletion). */
suspend fun confirmedActionTask(action: String, context: Context) {
    if (action == "delete") GoogleAccountClient(context).deleteAccount() else AccountLogout.requestLogout(context)
}

/** Account calls of the older account panels, over the app's own clients. */
object ApiClient {
    suspend fun loginReviewer(context: Context, code: String) {
        GoogleAccountClient(context).signInAsReviewer(code)
    }

    /** Accounts sign in with Google, Kakao, Naver or a reviewer code: there is no password to reset. */
    suspend fun requestPasswordReset(context: Context) {
        throw IllegalStateException("비밀번호로 로그인하는 계정이 없습니다. Google, 네이버 또는 카카오 계정으로 로그인해 주세요.")
    }
}
