/*
 * Builds the account settings page. With no profile it shows sign-in actions, otherwise the
 * signed-in sections, and each action's lambda forwards to a top-level handler. Every handler that
 * does work hands scope.accountSettingsTask the same MutableState objects and callbacks, plus a
 * block that returns a status string, so busy, message, profile, session-expired and
 * session-restricted state are shared across all of them. Dialog openers only set a Boolean state.
 * The composable reads state values during composition, so writes to those states recompose the
 * page.
 */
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
fun AccountSettingsContent(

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

    confirmationDelegate: MutableState<String>,

    columnScope: ColumnScope

) {

    // Copying the value into a local lets the else branch use it as a non-null AccountProfile,
    // since a MutableState's value cannot be smart-cast; reading it here also makes the page
    // recompose when the profile state changes.
    val profile = profileDelegate.value

    // A null profile means no one is signed in, so only the sign-in card is offered; once a
    // profile is set, the next recomposition switches to the signed-in sections.
    if (profile == null) {

        // Arguments are positional: the busy flag, then the Google, Naver, Kakao and reviewer
        // actions in that order, so reordering these lambdas would bind actions to the wrong slots
        // of AccountSignInCard.
        AccountSignInCard(

            busyDelegate.value,

            {

                // The lambda passes the State objects themselves, not their values, so the handler
                // works with live state at click time rather than a copy taken during composition.
                startGoogleSignIn(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                // Same eleven arguments as the Google call; only the called handler differs.
                startNaverSignIn(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                // The third sign-in action is the Kakao one.
                startKakaoSignIn(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                // The reviewer path starts no task and needs only the dialog flag.
                openReviewerLogin(showReviewerLoginDialogDelegate)

            }

        )

    } else {

        // The session-expired and busy values are read here as plain Booleans, so the sections get
        // a snapshot and recompose when either state changes; the lambdas below are positional and
        // must keep the parameter order of AccountSignedInSections.
        AccountSignedInSections(

            profile,

            isSessionExpiredDelegate.value,

            busyDelegate.value,

            {

                // Deleting notices and media goes through the same task wrapper and shared state
                // as sign-in.
                requestNoticeAndMediaDeletion(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                // Account data deletion uses the same argument list as the notice deletion above.
                requestAccountDataDeletion(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                // This handler and the three below receive the same eleven arguments as the
                // sign-in handlers, in the same order.
                passwordResetForKakaoReSignIn(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            { openEditNameDialog(showEditNameDialogDelegate) },

            {

                passwordResetForGoogleLink(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                passwordResetForNaverLink(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            {

                passwordResetForKakaoLink(context, scope, busyDelegate, messageDelegate, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate)

            },

            { provider -> providerChosen(providerToUnlinkDelegate, provider) },

            { confirmLogout(confirmationDelegate) },

            { confirmDelete(confirmationDelegate) }

        )

    }

    // This runs after whichever branch was taken, so the progress bar shows in both the signed-out
    // and signed-in layouts whenever busy is true.
    if (busyDelegate.value) LinearProgressIndicator(Modifier.fillMaxWidth())

    // isNotBlank hides the line when the message is empty or only whitespace, so no empty Text
    // takes up space below the bar.
    if (messageDelegate.value.isNotBlank()) Text(messageDelegate.value, color = muted, fontSize = 13.sp)

}

// Dismisses only while no task is running.
fun dismissUnlessBusy(

    onDismiss: () -> Unit,

    busyDelegate: MutableState<Boolean>

) {

    // While busy is true the call does nothing, so a dialog that uses this as its dismiss action
    // stays open until busy becomes false.
    if (!busyDelegate.value) {

        onDismiss()

    }

}

/**
 * Handler for deleting every notice and media file. It runs through accountSettingsTask like the
 * others, with the same shared state.
 */
fun requestNoticeAndMediaDeletion(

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

    // The block makes no call of its own; its only result is this instruction text, which
    // accountSettingsTask receives as the block's return value.
    scope.accountSettingsTask(busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) { "Open the secure page to delete every notice and media file" }

}

/**
 * Handler for permanently deleting account data. It runs through accountSettingsTask with the same
 * shared state.
 */
fun requestAccountDataDeletion(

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

    // Built like the notice deletion handler: the block only returns text and performs no call.
    scope.accountSettingsTask(busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) { "Open the secure page to permanently delete account data" }

}

/**
 * Google sign-in handler, wrapped in accountSettingsTask so it shares the busy and message state.
 */
fun startGoogleSignIn(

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

    // The block runs inside accountSettingsTask; its last expression, the Korean status line, is
    // its result and is reached only if signIn returns without throwing.
    scope.accountSettingsTask(busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) {

        // A new GoogleAccountClient is created from context for every attempt; none is kept
        // between calls.
        GoogleAccountClient(context).signIn()

        "Google 계정으로 로그인했습니다."

    }

}

/**
 * Naver sign-in handler. It is built the same way as the Google one and differs only in the
 * provider and the status text.
 */
fun startNaverSignIn(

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

    // Same wrapper and arguments as the Google handler; only the client and the returned text
    // differ.
    scope.accountSettingsTask(busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) {

        // If signIn throws, the success text below is never produced as the block's result.
        NaverAccountClient(context).signIn()

        "네이버 계정으로 로그인했습니다."

    }

}

/**
 * Kakao sign-in handler with the same parameters, in the same order, and the same wrapper as the
 * Google and Naver handlers.
 */
fun startKakaoSignIn(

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

    // The block's result is the Kakao success text, returned only after signIn completes.
    scope.accountSettingsTask(busyDelegate, messageDelegate, context, onChanged, onSessionRestricted, profileDelegate, isSessionExpiredDelegate, sessionRestrictedIsBlockedDelegate, sessionRestrictedMessageDelegate, showSessionRestrictedDialogDelegate) {

        // As with the other providers, a fresh client is built from context on each call.
        KakaoAccountClient(context).signIn()

        "카카오 계정으로 로그인했습니다."

    }

}

/**
 * Takes only the dialog flag because it starts no coroutine, so it needs neither context nor
 * scope.
 */
fun openReviewerLogin(

    showReviewerLoginDialogDelegate: MutableState<Boolean>

) {

    // Sets the reviewer-dialog state to true. Nothing here changes the busy flag or the
    // message.
    showReviewerLoginDialogDelegate.value = true

}
