/*
 * Holds the account settings screen's pieces: texts for unlinking a login provider, a name field
 * and its save and cancel buttons, and plain handlers that flip dialog and session flags. Every
 * piece works on MutableState values passed in by the caller, so a write here is seen wherever the
 * same state object is read. Saving a name and running a confirmed action both go through
 * accountSettingsTask with the same busy, message, profile and session-restriction states. The
 * work inside is nameUpdateTask or confirmedActionTask. Each handler updates its flags first,
 * before starting that task.
 */
package com.brirevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Parts of the account settings screen: the
// name field, the save and cancel buttons, the unlink texts, and the callbacks for
// session, inquiry and provider handling.
@Composable
private fun UnlinkTitle(providerTitle: String) {
    // The provider title is put at the front of the fixed title text, so any provider name can be
    // shown without another string per provider.
    Text("$providerTitle 계정 연동 해제", color = ink, fontWeight = FontWeight.Bold)
}

@Composable
private fun UnlinkMessage(providerTitle: String) {
    Text(
        "$providerTitle 계정 연동을 해제하시겠습니까?\n\n해제 후에도 연결된 다른 소셜 계정으로 계속 로그인하여 기존 냉장고와 보관함을 이용하실 수 있습니다.",
        color = ink,
        lineHeight = 20.sp
    )
}

@Composable
private fun NameField(inputNewName: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "가족 연동 보관함 및 활동 내역에 표시될 나의 호칭 또는 이름을 입력해 주세요.\n(예: 엄마, 아빠, 첫째, 자취생 철수 등)",
            color = muted,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        // take(20) caps every edit at 20 characters, so a longer paste is cut short rather than
        // refused. Spaces count toward the limit, since trimming happens only when the name is
        // saved.
        OutlinedTextField(
            value = inputNewName.value,
            onValueChange = { inputNewName.value = it.take(20) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("이름 / 호칭") },
            placeholder = { Text("예: 아빠, 첫째") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
    }
}

@Composable
private fun SaveButton(
    inputNewName: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    onChanged: () -> Unit,
    onSessionRestricted: (String) -> Unit,
    showEditNameDialog: MutableState<Boolean>,
    profile: MutableState<AccountProfile?>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    isSessionExpired: MutableState<Boolean>,
    sessionRestrictedIsBlocked: MutableState<Boolean>,
    sessionRestrictedMessage: MutableState<String>,
    showSessionRestrictedDialog: MutableState<Boolean>
) {
    Button(
        onClick = {
            val newName = inputNewName.value.trim()
            showEditNameDialog.value = false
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
            ) {
                nameUpdateTask(context, newName, profile)
            }
        },
        enabled = !busy.value && inputNewName.value.trim().isNotBlank()
    ) {
        Text("저장", fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun CancelEditButton(
    showEditNameDialog: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // Cancel is disabled while busy, so the dialog cannot be closed from here while a save or
    // other task is running.
    TextButton(
        onClick = { showEditNameDialog.value = false },
        enabled = !busy.value
    ) {
        Text("취소", fontWeight = FontWeight.ExtraBold, color = muted)
    }
}

private fun clearConfirmation(confirmation: MutableState<String>) {
    confirmation.value = ""
}

private fun CoroutineScope.runConfirmedAction(
    confirmation: MutableState<String>,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    onChanged: () -> Unit,
    onSessionRestricted: (String) -> Unit,
    profile: MutableState<AccountProfile?>,
    isSessionExpired: MutableState<Boolean>,
    sessionRestrictedIsBlocked: MutableState<Boolean>,
    sessionRestrictedMessage: MutableState<String>,
    showSessionRestrictedDialog: MutableState<Boolean>
) {
    // The action is copied before the state is reset, so the task still gets the chosen action
    // after the confirmation state is cleared.
    val action = confirmation.value
    confirmation.value = ""
    accountSettingsTask(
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
    ) {
        confirmedActionTask(action, context)
    }
}

/**
 * After a new login, the profile and the expiry flag are read again from AccountSession. onChanged
 * is called last, so it runs after those states are updated.
 */
private fun refreshSessionAfterLogin(
    context: Context,
    onChanged: () -> Unit,
    showSessionRestrictedDialog: MutableState<Boolean>,
    profile: MutableState<AccountProfile?>,
    isSessionExpired: MutableState<Boolean>,
    message: MutableState<String>
) {
    showSessionRestrictedDialog.value = false
    profile.value = AccountSession.profile(context)
    isSessionExpired.value = AccountSession.isSessionExpired(context)
    message.value = "다시 로그인되었습니다! 계정 세션이 정상적으로 갱신되었어요."
    onChanged()
}

private fun dismissSessionRestrictedDialog(showSessionRestrictedDialog: MutableState<Boolean>) {
    showSessionRestrictedDialog.value = false
}

/**
 * The restricted dialog is hidden before the inquiry dialog is shown, so the two flags are never
 * true at the same moment through this path.
 */
private fun openAdminInquiry(
    showSessionRestrictedDialog: MutableState<Boolean>,
    showAdminInquiryDialog: MutableState<Boolean>
) {
    showSessionRestrictedDialog.value = false
    showAdminInquiryDialog.value = true
}

private fun closeSessionRestrictedDialog(showSessionRestrictedDialog: MutableState<Boolean>) {
    showSessionRestrictedDialog.value = false
}

private fun CoroutineScope.sendAdminInquiry(
    inquirySending: MutableState<Boolean>,
    context: Context,
    showAdminInquiryDialog: MutableState<Boolean>,
    message: MutableState<String>,
    name: String,
    email: String,
    msg: String
) {
    // The sending flag is set on the calling thread before the IO launch, so it is already true
    // before the background work begins.
    inquirySending.value = true
    launch(Dispatchers.IO) {
        // The argument order here, starting with context, matches a different sendAdminInquiry, so
        // this is not the extension function calling itself.
        sendAdminInquiry(context, name, email, msg, inquirySending, showAdminInquiryDialog, message)
    }
}

private fun dismissAdminInquiry(showAdminInquiryDialog: MutableState<Boolean>) {
    showAdminInquiryDialog.value = false
}

private fun cancelProviderUnlink(
    busy: MutableState<Boolean>,
    providerToUnlink: MutableState<String?>
) {
    // While busy, cancel is ignored, so the chosen provider stays set during an unlink that is
    // still running.
    if (!busy.value) {
        providerToUnlink.value = null
    }
}
