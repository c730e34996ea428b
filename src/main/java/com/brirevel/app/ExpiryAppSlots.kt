package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda captures no state, so one instance per entry is built once and reused on every
 * recomposition.
 */
internal object ExpiryAppSlots {
    /**
     * Used as the content of the coral Surface in the session banner below, making the whole label
     * act as the button face.
     */
    internal val reloginButtonLabel: @Composable () -> Unit = { Text("다시 로그인",Modifier.padding(horizontal=10.dp,vertical=4.dp),color=Color.White,fontSize=11.sp,fontWeight=FontWeight.Bold) }

    internal val addPhotoIcon: @Composable () -> Unit = { Icon(Icons.Outlined.AddAPhoto,null) }

    internal val openProgressLabel: @Composable () -> Unit = { Text("진행창 열기",Modifier.padding(horizontal=8.dp,vertical=4.dp),color=green,fontSize=11.sp,fontWeight=FontWeight.Bold) }

    internal val registerProductLabel: @Composable () -> Unit = { Text("제품 등록하기",fontWeight=FontWeight.Bold) }

    internal val offlineBannerRow: @Composable () -> Unit = { Row(Modifier.fillMaxWidth().padding(horizontal=14.dp,vertical=6.dp),Arrangement.Center,Alignment.CenterVertically) { Text("⚡ 오프라인 상태 (변경사항은 네트워크 재연결 시 자동 저장됩니다)",color=Color(0xFFB25E00),fontSize=11.sp,fontWeight=FontWeight.Medium) } }

    internal val captureMoreLabel: @Composable () -> Unit = { Text("+촬영",Modifier.padding(horizontal=8.dp,vertical=5.dp),color=Color.White,fontSize=11.sp,fontWeight=FontWeight.Bold) }

    /**
     * weight(1f) lets the message take only the width left after the spacer and button, so a long
     * message is cut to one ellipsized line instead of pushing the button out of the row.
     */
    internal val sessionExpiredBannerRow: @Composable () -> Unit = { Row(Modifier.fillMaxWidth().padding(horizontal=14.dp,vertical=8.dp),Arrangement.SpaceBetween,Alignment.CenterVertically) { Text("🔐 로그인 세션이 만료되어 동기화가 일시 중지됐어요",Modifier.weight(1f),color=Color(0xFF9F2A1A),fontSize=11.5.sp,fontWeight=FontWeight.Bold,overflow=TextOverflow.Ellipsis,maxLines=1); Spacer(Modifier.width(8.dp)); Surface(shape=RoundedCornerShape(8.dp),color=coral,content=reloginButtonLabel) } }
}
