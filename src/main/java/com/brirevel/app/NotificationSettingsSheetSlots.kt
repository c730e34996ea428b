/*
 * Holds ready-made Compose content lambdas for a notification settings sheet. They are stored as
 * values so callers can pass them directly into slot parameters. The two labels with a RowScope
 * receiver fit row-scoped content slots. The others take no receiver and can fill any plain
 * composable slot. systemSettingsRow nests gearIcon inside its own layout instead of taking it
 * from a caller.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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

object NotificationSettingsSheetSlots {

  /**
   * The RowScope receiver lets this lambda be passed where a slot lays its children out in a row.
   */
  internal val enablePermissionButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "스마트폰 알림 권한 바로 켜기",
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }
  internal val gearIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Text(text = "⚙️", fontSize = 19.sp)
    }
  }
  /**
   * A full-width row with an icon tile, a two-line text block and a trailing chevron, split to
   * opposite ends by SpaceBetween.
   */
  internal val systemSettingsRow: @Composable () -> Unit = {
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // weight(1f) gives this group all width left after the unweighted chevron is measured. Long
      // text therefore wraps or ellipsizes instead of pushing the chevron out.
      Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // A 42dp rounded tile whose content is gearIcon; the emoji is centred by gearIcon's own
        // Box.
        Surface(
          Modifier.size(42.dp),
          shape = RoundedCornerShape(12.dp),
          color = Color(0xFFF3F6F4),
          content = gearIcon
        )
        Column(
              verticalArrangement = Arrangement.spacedBy(2.dp),
              horizontalAlignment = Alignment.Start
          ) {
          Text(
            text = "스마트폰 알림 소리 · 진동 · 배너 설정",
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
          )
          // Capped at two lines with an ellipsis so the row height stays bounded on narrow
          // screens.
          Text(
            text = "무음 전환, 진동 세기, 팝업 배너 방식을 기기 설정에서 변경합니다",
            color = muted,
            fontSize = 11.5.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
          )
        }
      }
      Text(
        text = "›",
        color = Color(0xFFB5C0B8),
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
      )
    }
  }
  internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "닫기", color = muted, fontWeight = FontWeight.Bold)
  }
  /**
   * A heading stacked 2dp above a smaller hint, both left-aligned, using the ink and muted
   * colours.
   */
  internal val reminderTimeTitle: @Composable () -> Unit = {
    Column(
      verticalArrangement = Arrangement.spacedBy(2.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "🕒 알림 받을 시각 선택",
        color = ink,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
      )
      Text(
        text = "하루 중 가장 확인하기 편한 시간대를 골라 주세요.",
        color = muted,
        fontSize = 12.sp,
      )
    }
  }
}
