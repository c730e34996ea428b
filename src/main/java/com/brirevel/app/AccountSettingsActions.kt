/*
 * Connects the account settings screen to shared Compose state. Simple handlers only set a
 * MutableState: they open a dialog, record a provider, or store a pending confirmation word.
 * Server actions pass an ApiClient call to accountSettingsTask() together with the shared busy,
 * message, profile and session-restriction states. The reviewer-login pieces draw a code field, a
 * login button and a close button for a dialog. The busy flag gates the dismiss helpers and both
 * reviewer buttons, so the user cannot close these dialogs or start another login while a request
 * runs.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Account actions run through accountSettingsTask(), which handles the busy flag, messages and restricted sessions.
internal fun passwordResetForKakaoReSignIn(context: Context, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, onChanged: () -> Unit, onSessionRestricted: (String) -> Unit, profile: MutableState<AccountProfile?>, isSessionExpired: MutableState<Boolean>, sessionRestrictedIsBlocked: MutableState<Boolean>, sessionRestrictedMessage: MutableState<String>, showSessionRestrictedDialog: MutableState<Boolean>) { scope.accountSettingsTask(busy, message, context, onChanged, onSessionRestricted, profile, isSessionExpired, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog) { ApiClient.requestPasswordReset(context) } }

/**
 * Only opens the dialog. Nothing here resets it, and dismissEditName is the shown path that sets
 * it back to false.
 */
internal fun openEditNameDialog(showEditNameDialog: MutableState<Boolean>) { showEditNameDialog.value = true }

/**
 * Same call as passwordResetForKakaoReSignIn: it requests a password reset through accountSettingsTask().
 */
internal fun passwordResetForGoogleLink(context: Context, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, onChanged: () -> Unit, onSessionRestricted: (String) -> Unit, profile: MutableState<AccountProfile?>, isSessionExpired: MutableState<Boolean>, sessionRestrictedIsBlocked: MutableState<Boolean>, sessionRestrictedMessage: MutableState<String>, showSessionRestrictedDialog: MutableState<Boolean>) { scope.accountSettingsTask(busy, message, context, onChanged, onSessionRestricted, profile, isSessionExpired, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog) { ApiClient.requestPasswordReset(context) } }

/**
 * Same call as passwordResetForKakaoReSignIn: it requests a password reset through accountSettingsTask().
 */
internal fun passwordResetForNaverLink(context: Context, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, onChanged: () -> Unit, onSessionRestricted: (String) -> Unit, profile: MutableState<AccountProfile?>, isSessionExpired: MutableState<Boolean>, sessionRestrictedIsBlocked: MutableState<Boolean>, sessionRestrictedMessage: MutableState<String>, showSessionRestrictedDialog: MutableState<Boolean>) { scope.accountSettingsTask(busy, message, context, onChanged, onSessionRestricted, profile, isSessionExpired, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog) { ApiClient.requestPasswordReset(context) } }

/**
 * Same call as passwordResetForKakaoReSignIn: it requests a password reset through accountSettingsTask().
 */
internal fun passwordResetForKakaoLink(context: Context, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, onChanged: () -> Unit, onSessionRestricted: (String) -> Unit, profile: MutableState<AccountProfile?>, isSessionExpired: MutableState<Boolean>, sessionRestrictedIsBlocked: MutableState<Boolean>, sessionRestrictedMessage: MutableState<String>, showSessionRestrictedDialog: MutableState<Boolean>) { scope.accountSettingsTask(busy, message, context, onChanged, onSessionRestricted, profile, isSessionExpired, sessionRestrictedIsBlocked, sessionRestrictedMessage, showSessionRestrictedDialog) { ApiClient.requestPasswordReset(context) } }

/**
 * Stores the provider string exactly as given. The parameter is non-null, so this helper cannot
 * clear a previous choice.
 */
internal fun providerChosen(providerToUnlink: MutableState<String?>, provider: String) { providerToUnlink.value = provider }

/**
 * Only the literals "logout" and "delete" are written by these helpers, so any check on
 * confirmation must use the same spelling.
 */
internal fun confirmLogout(confirmation: MutableState<String>) { confirmation.value = "logout" }

internal fun confirmDelete(confirmation: MutableState<String>) { confirmation.value = "delete" }

/**
 * Works like dismissEditName, but for the reviewer dialog. Its check reads busy only when it is
 * called, so a close attempt made while busy is dropped rather than deferred.
 */
private fun dismissReviewer(busy: MutableState<Boolean>, showReviewerLoginDialog: MutableState<Boolean>) { if (!busy.value) showReviewerLoginDialog.value = false }

/**
 * Draws the helper text above a single-line field that writes straight into reviewerCode. Nothing
 * here trims the text.
 */
@Composable
private fun AccountSettingsReviewerField(reviewerCode: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Google Play 앱 심사관 또는 지정된 테스터에게 발급된 전용 접속 코드를 입력해 주세요.",
            color = Muted,
            fontSize = 12.5.sp,
            lineHeight = 18.sp
        )
        // take(40) cuts the text rather than rejecting it. A pasted 45-character string keeps its
        // first 40, and leading spaces count toward the limit because trimming happens only in the
        // login button.
        OutlinedTextField(
            value = reviewerCode.value,
            // The code is capped at 40 characters
            onValueChange = { reviewerCode.value = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            label = { Text("전용 접속 코드") },
            placeholder = { Text("예: XXXX-XXXX") }
        )
    }
}

/**
 * Enabled only when no request is running and the trimmed code has text. For example, "   " trims
 * to empty and keeps the button disabled.
 */
@Composable
private fun AccountSettingsReviewerButton(
    scope: CoroutineScope,
    context: Context,
    onChanged: () -> Unit,
    onSessionRestricted: (String) -> Unit,
    reviewerCode: MutableState<String>,
    showReviewerLoginDialog: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    profile: MutableState<AccountProfile?>,
    isSessionExpired: MutableState<Boolean>,
    sessionRestrictedIsBlocked: MutableState<Boolean>,
    sessionRestrictedMessage: MutableState<String>,
    showSessionRestrictedDialog: MutableState<Boolean>
) {
    // The trimmed code is copied into a local before anything else, so the request uses the value
    // from click time. The dialog closes right away instead of waiting for busy to clear, and
    // reviewerCode itself is left as typed.
    Button(
        onClick = {
            val codeToUse = reviewerCode.value.trim()
            showReviewerLoginDialog.value = false
            scope.accountSettingsTask(
                busy,
                message,
                context,
                onChanged,
                onSessionRestricted,
                profile,
                isSessionExpired,
                sessionRestrictedIsBlocked,
                sessionRestrictedMessage,
                showSessionRestrictedDialog
            ) { ApiClient.loginReviewer(context, codeToUse) }
        },
        enabled = !busy.value && reviewerCode.value.trim().isNotBlank(),
        colors = ButtonDefaults.buttonColors(containerColor = Green)
    ) { Text("로그인") }
}

/**
 * Only hides the dialog. reviewerCode keeps whatever was typed, so the field still holds that text
 * if the same state is shown again.
 */
@Composable
private fun AccountSettingsReviewerCancel(showReviewerLoginDialog: MutableState<Boolean>, busy: MutableState<Boolean>) {
    // Disabled while busy, so the dialog cannot close during a reviewer login started from it. In
    // practice the login button already closed the dialog before that task started.
    TextButton(
        onClick = {
            showReviewerLoginDialog.value = false
        },
        enabled = !busy.value
    ) { Text("닫기") }
}

/**
 * Closing is ignored while a request runs, so the dialog stays up until accountSettingsTask() clears the busy
 * flag.
 */
private fun dismissEditName(busy: MutableState<Boolean>, showEditNameDialog: MutableState<Boolean>) {
    // The check happens once per call. A close request made during a task is not remembered, so
    // the user has to dismiss again after busy returns to false.
    if (!busy.value) {
        showEditNameDialog.value = false
    }
}
