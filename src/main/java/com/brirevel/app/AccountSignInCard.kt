/*
 * Renders a stateless sign-in card whose buttons only forward taps to the caller's lambdas. It
 * keeps no state and performs no sign-in itself. The single busy flag disables every button at
 * once, so no second flow can be started from this card while the caller reports one in progress.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card offering Google, Naver and Kakao sign-in plus the reviewer login entry.
@Composable
internal fun AccountSignInCard(busy: Boolean, onSignInGoogle: () -> Unit, onSignInNaver: () -> Unit, onSignInKakao: () -> Unit, onOpenReviewerLogin: () -> Unit) {
    // A full-width surface with rounded corners and a thin border keeps the card visually separate
    // from whatever screen hosts it.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE2EBE0))) {
        // spacedBy puts a fixed 12dp gap between all children, so the Spacer below adds 4dp on top
        // of two gaps before the first button.
        Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text(text = "소셜 계정으로 시작하기", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // This text is static. It describes account linking and per-ID storage, but nothing in
            // this composable acts on it.
            Text(text = "구글, 네이버, 카카오 계정 중 하나로 로그인하세요. 동일한 이메일을 사용하는 소셜 계정은 자동으로 하나로 연동되며, 한 기기에서 다른 아이디로 로그인하면 각자의 보관함만 깔끔하게 분리되어 표시됩니다.", color = Muted, fontSize = 13.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(4.dp))
            // Google uses an outlined style on a white container, while Naver and Kakao use filled
            // buttons. All three share the 52dp minimum height, so they grow rather than clip if
            // the label wraps.
            OutlinedButton(onClick = onSignInGoogle, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !busy, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = Color(0xFF1F1F1F)), border = BorderStroke(1.dp, Color(0xFF747775)), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)) { Text("구글로 시작하기") }
            // The same sizing, shape and padding as the Google button keep the three provider
            // buttons aligned.
            Button(onClick = onSignInNaver, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !busy, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF03C75A), contentColor = Color.White), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)) { Text("네이버로 시작하기") }
            Button(onClick = onSignInKakao, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !busy, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFEE500), contentColor = Color(0xFF191919)), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)) { Text("카카오로 시작하기") }
            // align overrides the column's Start alignment for this button only, centring the less
            // prominent reviewer entry.
            TextButton(onClick = onOpenReviewerLogin, modifier = Modifier.align(Alignment.CenterHorizontally), enabled = !busy) { Text("리뷰어 로그인") }
        }
    }
}
