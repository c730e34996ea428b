package com.brirevel.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Lambda helpers that pass actions into the account task, and the composable body that wires
// the sign-in card and the signed-in sections to their state.

// Page content: the sign-in card when no profile is loaded, the signed-in sections otherwise,
// followed by a progress bar while busy and the current status message.
@Composable
fun AccountSettingsLambda72(

    scope: CoroutineScope,

    context: Context,

    onChanged: () -> Unit,

    onSessionRestricted: (String) -> Unit,

    profileDelegate: MutableState<AccountProfile?>,

    busyDelegate: MutableState<Boolean>,

    messageDelegate: MutableState<String>,

    isSessionExpiredDelegate: MutableState<Boolean>,

    sessionRestrictedIsBlockedDelegate: MutableState<Boolean>,

    sessionRestrictedMessageDelegate: MutableState<String>,

    showSessionRestrictedDialogDelegate: MutableState<Boolean>,

    showReviewerLoginDialogDelegate: MutableState<Boolean>,

    showEditNameDialogDelegate: MutableState<Boolean>,

    providerToUnlinkDelegate: MutableState<String?>,

    confirmationDelegate: MutableState<Any?>,

    columnScope: ColumnScope

) {

    // A null profile selects the sign-in card. Any loaded profile selects the signed-in sections.
    val profile = AccountSettingsLambda3(profileDelegate)

    if (profile == null) {

        AccountSignInCard(

            AccountSettingsLambda9(busyDelegate),

            {

                AccountSettingsLambda72Lambda45Lambda44(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                AccountSettingsLambda72Lambda47Lambda46(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                // This third sign-in action launches the same Google flow as the first one.
                AccountSettingsLambda72Lambda49Lambda48(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                // The reviewer entry only changes dialog state. Unlike the other buttons, it
                // starts no account task and never touches the busy flag.
                AccountSettingsLambda72Lambda51Lambda50(showReviewerLoginDialogDelegate)

            }

        )

    } else {

        // The signed-in sections get the session-expired and busy flags as plain values. They
        // receive every action as a callback.
        AccountSignedInSections(

            profile,

            AccountSettingsLambda6(isSessionExpiredDelegate),

            AccountSettingsLambda9(busyDelegate),

            {

                AccountSettingsLambda72Lambda53Lambda52(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                AccountSettingsLambda72Lambda55Lambda54(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                AccountSettingsLambda72Lambda57Lambda56(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            { AccountSettingsLambda72Lambda59Lambda58(showEditNameDialogDelegate) },

            {

                AccountSettingsLambda72Lambda61Lambda60(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                AccountSettingsLambda72Lambda63Lambda62(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                AccountSettingsLambda72Lambda65Lambda64(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            { provider -> AccountSettingsLambda72Lambda67Lambda66(providerToUnlinkDelegate, provider) },

            { AccountSettingsLambda72Lambda69Lambda68(confirmationDelegate) },

            { AccountSettingsLambda72Lambda71Lambda70(confirmationDelegate) }

        )

    }

    // This sits after the if/else, so the bar appears above either branch whenever the busy flag
    // is set.
    if (AccountSettingsLambda9(busyDelegate)) LinearProgressIndicator(Modifier.fillMaxWidth())

    // A blank or empty message hides the status line entirely.
    if (AccountSettingsLambda12(messageDelegate).isNotBlank()) Text(AccountSettingsLambda12(messageDelegate), color = muted, fontSize = 13.sp)

}

// Dismisses only while no task is running.
fun AccountSettingsLambda43Lambda42(

    onDismiss: () -> Unit,

    busyDelegate: MutableState<Boolean>

) {

    // A tap outside the dialog or a back press is ignored while busy, so the dialog cannot close
    // while a task is still running.
    if (!AccountSettingsLambda9(busyDelegate)) {

        onDismiss()

    }

}

/**
 * Handler for deleting every notice and media file. It runs through AccountSettingsTask like the
 * others, with the same shared state.
 */
fun AccountSettingsLambda72Lambda53Lambda52(

    context: Context,

    scope: CoroutineScope,

    busyDelegate: MutableState<Boolean>,

    messageDelegate: MutableState<String>,

    onChanged: () -> Unit,

    onSessionRestricted: (String) -> Unit,

    profileDelegate: MutableState<AccountProfile?>,

    isSessionExpiredDelegate: MutableState<Boolean>,

    sessionRestrictedIsBlockedDelegate: MutableState<Boolean>,

    sessionRestrictedMessageDelegate: MutableState<String>,

    showSessionRestrictedDialogDelegate: MutableState<Boolean>

) {

    // This action never deletes anything itself. The block only returns the text telling the user
    // to use the secure page.
    AccountSettingsTask(scope, busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) { "Open the secure page to delete every notice and media file" }

}

/**
 * Handler for permanently deleting account data. It runs through AccountSettingsTask with the same
 * shared state.
 */
fun AccountSettingsLambda72Lambda55Lambda54(

    context: Context,

    scope: CoroutineScope,

    busyDelegate: MutableState<Boolean>,

    messageDelegate: MutableState<String>,

    onChanged: () -> Unit,

    onSessionRestricted: (String) -> Unit,

    profileDelegate: MutableState<AccountProfile?>,

    isSessionExpiredDelegate: MutableState<Boolean>,

    sessionRestrictedIsBlockedDelegate: MutableState<Boolean>,

    sessionRestrictedMessageDelegate: MutableState<String>,

    showSessionRestrictedDialogDelegate: MutableState<Boolean>

) {

    // As with the notice deletion, the block only returns a status text and removes no data here.
    AccountSettingsTask(scope, busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) { "Open the secure page to permanently delete account data" }

}

/**
 * Google sign-in handler, wrapped in AccountSettingsTask so it shares the busy and message state.
 */
fun AccountSettingsLambda72Lambda45Lambda44(

    context: Context,

    scope: CoroutineScope,

    busyDelegate: MutableState<Boolean>,

    messageDelegate: MutableState<String>,

    onChanged: () -> Unit,

    onSessionRestricted: (String) -> Unit,

    profileDelegate: MutableState<AccountProfile?>,

    isSessionExpiredDelegate: MutableState<Boolean>,

    sessionRestrictedIsBlockedDelegate: MutableState<Boolean>,

    sessionRestrictedMessageDelegate: MutableState<String>,

    showSessionRestrictedDialogDelegate: MutableState<Boolean>

) {

    // The sign-in happens in the bridge activity. This block only launches it and ends with the
    // status text to show.
    AccountSettingsTask(scope, busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) {

        val intent = AccountWebBridgeActivity.intent(context, AccountWebBridgeActivity.ACTION_GOOGLE, platform = true)

        // Starting an activity from a Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK
        // on the intent. Those flags come from AccountWebBridgeActivity.intent, not from this
        // call.
        context.startActivity(intent)

        "Opening Google sign-in..."

    }

}

/**
 * GitHub sign-in handler. It is built the same way as the Google one and differs only in the
 * bridge action and the status text.
 */
fun AccountSettingsLambda72Lambda47Lambda46(

    context: Context,

    scope: CoroutineScope,

    busyDelegate: MutableState<Boolean>,

    messageDelegate: MutableState<String>,

    onChanged: () -> Unit,

    onSessionRestricted: (String) -> Unit,

    profileDelegate: MutableState<AccountProfile?>,

    isSessionExpiredDelegate: MutableState<Boolean>,

    sessionRestrictedIsBlockedDelegate: MutableState<Boolean>,

    sessionRestrictedMessageDelegate: MutableState<String>,

    showSessionRestrictedDialogDelegate: MutableState<Boolean>

) {

    AccountSettingsTask(scope, busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) {

        val intent = AccountWebBridgeActivity.intent(context, AccountWebBridgeActivity.ACTION_GITHUB, platform = true)

        context.startActivity(intent)

        "Opening GitHub sign-in..."

    }

}

fun AccountSettingsLambda72Lambda49Lambda48(

    context: Context,

    scope: CoroutineScope,

    busyDelegate: MutableState<Boolean>,

    messageDelegate: MutableState<String>,

    onChanged: () -> Unit,

    onSessionRestricted: (String) -> Unit,

    profileDelegate: MutableState<AccountProfile?>,

    isSessionExpiredDelegate: MutableState<Boolean>,

    sessionRestrictedIsBlockedDelegate: MutableState<Boolean>,

    sessionRestrictedMessageDelegate: MutableState<String>,

    showSessionRestrictedDialogDelegate: MutableState<Boolean>

) {

    AccountSettingsTask(scope, busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) {

        val intent = AccountWebBridgeActivity.intent(context, AccountWebBridgeActivity.ACTION_GOOGLE, platform = true)

        context.startActivity(intent)

        "Opening Google sign-in..."

    }

}

/**
 * Reviewer login handler. It needs only the dialog state and no context or scope.
 */
fun AccountSettingsLambda72Lambda51Lambda50(

    showReviewerLoginDialogDelegate: MutableState<Boolean>

) {

    // Passes true along with the reviewer-dialog state. Nothing here changes the busy flag or the
    // message.
    AccountSettingsLambda40(showReviewerLoginDialogDelegate, true)

}
