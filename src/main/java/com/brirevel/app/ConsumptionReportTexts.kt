/*
 * Holds fixed pieces of report UI as composable lambda fields on one singleton, so callers can
 * pass them as slot content without building new lambdas. Four fields draw nothing, and three draw
 * styled text. None take parameters or keep state, so call order does not matter.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ConsumptionReportTexts {
    /**
     * Exposes the lambda to Java as a plain static field rather than through a getter, as with
     * every field below.
     */
    @JvmField
    val emptySheetA: @Composable () -> Unit = {}

    @JvmField
    val emptySheetB: @Composable () -> Unit = {}

    @JvmField
    val emptyStateA: @Composable () -> Unit = {}

    @JvmField
    val emptyStateB: @Composable () -> Unit = {}

    @JvmField
    val cumulativeBasisLabel: @Composable () -> Unit = {
        Text(
            text = "\uB204\uC801 \uAE30\uC900",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = green,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * TextAlign.Center only shows when the text wraps or gets more width than it needs.
     */
    @JvmField
    val noRecordsMessage: @Composable () -> Unit = {
        Text(
            text = "\uD574\uB2F9 \uBD84\uB958\uC758 \uC18C\uBE44 \uC644\uB8CC \uAE30\uB85D\uC774 \uC544\uC9C1 \uC5C6\uC5B4\uC694.",
            modifier = Modifier.padding(18.dp),
            color = muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }

    @JvmField
    val noDiscardsMessage: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Row spaces the two Texts 10.dp apart and centers them vertically. This one keeps
            // the default color.
            Text("\uD83D\uDC4F", fontSize = 24.sp)
            // The 19.sp line height applies to both lines produced by the embedded newline.
            Text(
                text = "\uAE30\uD55C\uC744 \uB118\uACA8 \uD3D0\uAE30\uB41C \uD488\uBAA9\uC774 \uC5C6\uC5B4\uC694!\n\uB0C9\uC7A5\uACE0 \uAD00\uB9AC\uB97C \uC544\uC8FC \uD6CC\uB96D\uD558\uAC8C \uD558\uACE0 \uACC4\uC2DC\uB124\uC694.",
                color = green,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
    }
}
