/*
 * Supplies ready-made Compose slot content for a photo viewer: a close icon, a load-failure
 * placeholder, previous and next chevrons and a bold close label. Each part is stored as a
 * composable lambda value rather than declared as a function, so callers hand it straight to a
 * slot parameter.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The object holds no state, and each lambda is created once, so every caller shares the same
 * instances.
 */
internal object PhotoInspectModalParts {
    // Close icon of the photo viewer
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "닫기", Modifier.size(18.dp), Color.White)
    }

    // Placeholder shown when a photo cannot be loaded
    internal val loadFailedPlaceholder: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The null content description keeps this icon silent for screen readers, since the
            // text below carries the message. Its alpha of 0.35 sits dimmer than the text's 0.55.
            Icon(Icons.Outlined.BrokenImage, null, Modifier.size(48.dp), Color.White.copy(alpha = 0.35f))
            Spacer(Modifier.height(8.dp))
            Text("사진을 불러올 수 없습니다", color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp)
        }
    }

    /**
     * The content description is read aloud by screen readers.
     */
    internal val previousPhotoIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronLeft, "이전 사진", Modifier.size(26.dp), Color.White)
    }

    internal val nextPhotoIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, "다음 사진", Modifier.size(26.dp), Color.White)
    }

    /**
     * The RowScope receiver limits this label to slots that supply a RowScope, such as the content
     * of a button.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("닫기", color = green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
