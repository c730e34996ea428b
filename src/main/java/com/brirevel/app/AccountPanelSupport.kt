package com.brirevel.app

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Pieces of the embedded account panel (AccountPanel.kt): provider sign-ins by id, the
// reviewer ID/password login and the Google button.

/** Where the reviewer ID/password login signs in, and the ID it offers when none is typed. */
object ServerClient {
    const val ADMIN_LOGIN_BASE_URL = "https://server.example"
    const val ADMIN_LOGIN_ID = "admin"
}

/** Provider codes the account is linked to, the sign-in provider included. */
fun AccountSession.connectedProviders(profile: AccountProfile?): List<String> =
    if (profile == null) emptyList()
    else (listOf(profile.provider) + profile.linkedProviders.map { it.provider }).map { it.uppercase() }.distinct()

/** Signs in with the provider of this id ("google", "naver", "kakao") and returns the status text. */
suspend fun providerLogin(context: Context, provider: String): String = when (provider.lowercase()) {
    "naver" -> signInNaverAccount(context)
    "kakao" -> signInKakaoAccount(context)
    else -> signInGoogleAccount(context)
}

/** The reviewer signs in with the ID/password pair handed out for review: the password is the reviewer code. */
suspend fun adminLogin(context: Context, loginId: String, loginPassword: String): String =
    signInGoogleReviewer(context, loginPassword)

/** Accounts are created by signing in with a social account; the server has no sign-up by password. */
suspend fun adminRegister(context: Context, name: String, email: String, password: String): String =
    throw IllegalStateException("새 계정은 Google, 네이버 또는 카카오 계정으로 로그인하면 만들어집니다.")

@Composable
fun GoogleSignInButton(width: Int, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.width(width.dp).height(48.dp)) {
        Image(painterResource(R.drawable.google_g), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Google 로그인")
    }
}
