/*
 * Holds the pieces of a batch analysis waiting dialog as shared composable lambdas: a zoom chip, a
 * scanning progress badge, a RowScope "나중에 확인" label, and the completion check circle, title and
 * register prompt. Each piece is built once, when the object is first used, with its own integer
 * key passed to composableLambdaInstance. Callers then place these same instances into their own
 * layouts. Only completeCheckCircle reuses another piece, composing completeCheckIcon as its
 * content. The colors lime, muted, green and ink come from shared values outside this object.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object BatchWaitingDialogParts {
    /**
     * White icon and label with no background of their own, so the chip relies on whatever surface
     * the caller draws behind it.
     */
    internal val zoomChip = composableLambdaInstance(
        1884064787,
        false,
        @Composable {
            Row(
                Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription treats the icon as decorative, since the "확대" text
                // next to it carries the meaning.
                Icon(
                    Icons.Outlined.ZoomIn,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(13.dp),
                )
                Spacer(Modifier.width(3.dp))
                Text("확대", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Medium)
            }
        },

    )

    /** Progress row with the "AI 스캔 중..." label. */
    internal val scanningBadge = composableLambdaInstance(
        -2093189864,
        false,
        @Composable {
            Row(
                Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No progress value is given, so the indicator is indeterminate and keeps spinning
                // as long as the badge is composed.
                CircularProgressIndicator(
                    Modifier.size(13.dp),
                    color = lime,
                    strokeWidth = 2.dp,
                )
                Text(
                    "AI 스캔 중...",
                    color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                )
            }
        },

    )

    /**
     * The unused RowScope parameter lets this lambda fill slots typed as RowScope content, such as
     * a Material button's content slot.
     */
    internal val checkLaterLabel = composableLambdaInstance(
        1225949492,
        false,
        @Composable { _: RowScope ->
            Text("나중에 확인", color = muted, fontSize = 13.sp)
        },

    )

    internal val completeCheckIcon = composableLambdaInstance(
        -926388269,
        false,
        @Composable {
            // The centered Box keeps the 32dp icon in the middle of the space it is given, which
            // leaves 11dp on each side inside the 54dp circle ((54 - 32) / 2).
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Outlined.CheckCircle,
                    contentDescription = null,
                    tint = green,
                    modifier = Modifier.size(32.dp),
                )
            }
        },

    )

    /** Lime-tinted circle holding the check icon. */
    internal val completeCheckCircle = composableLambdaInstance(
        -1119420744,
        false,
        @Composable {
            Surface(
                modifier = Modifier.size(54.dp),
                shape = CircleShape,
                color = lime.copy(alpha = 0.35f),
                content = completeCheckIcon as @Composable () -> Unit,
            )
        },

    )

    internal val completeTitle = composableLambdaInstance(
        810810105,
        false,
        @Composable {
            Text(
                "✨ AI 제품 분석 완료!",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 18.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        },

    )

    /** Row asking whether to register the analysis result in the storage box. */
    internal val registerPrompt = composableLambdaInstance(
        441678411,
        false,
        @Composable {
            Row(
                Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.AutoAwesome,
                    contentDescription = null,
                    tint = green, modifier = Modifier.size(20.dp),
                )
                // The Row measures this text after the 20dp icon and the 8dp gap, so it wraps
                // within the remaining width, using 16sp lines for its 12sp size.
                Text(
                    "지금 분석 결과를 확인하고 보관함에 바로 등록하시겠습니까?",
                    color = ink, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }
        },

    )
}
