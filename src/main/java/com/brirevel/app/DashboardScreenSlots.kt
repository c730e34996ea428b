/*
 * Provides fixed pieces of dashboard UI as top-level composable lambdas: a heading for a lazy list
 * item, a banner row, and the contents of four buttons. Because each one is a single top-level
 * val, callers pass the same lambda instance on every recomposition instead of building a new one
 * each time. The lambdas hold no state. They only read the shared ink and green colors.
 */
package com.brirevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stable composable lambdas used by the dashboard screen

internal val dashboardHeading: @Composable LazyItemScope.() -> Unit = {
    PageHeading("EXPIRY DASHBOARD", "\uc6b0\ub9ac \uc9d1 \ubcf4\uad00 \ub300\uc2dc\ubcf4\ub4dc", "\ud55c\ub208\uc5d0 \ubcf4\ub294 \uc2e0\uc120\ub3c4\uc640 \uc18c\ube44 \uae30\ud55c \ud604\ud669")
}

/**
 * The padding works out to 14dp horizontally and 11dp vertically. The inner Row has weight(1f,
 * fill = false), so it takes only the width its content needs but can shrink to leave room for the
 * chevron. Each text line is capped at one line with an ellipsis, so long text truncates instead
 * of pushing the icon off the row.
 */
internal val familySharingBanner: @Composable () -> Unit = {
    Row(modifier = Modifier.padding((13 + 1).dp, 10.dp + 1.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, content = { Row(modifier = Modifier.weight(1f, fill = false), verticalAlignment = Alignment.CenterVertically, content = { Text("\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC66", fontSize = 20.sp); Spacer(Modifier.width(10.dp)); Column { Text("\uac00\uc871\uacfc \ub0c9\uc7a5\uace0\ub97c \ud568\uaed8 \uad00\ub9ac\ud574 \ubcf4\uc138\uc694", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("\ucd08\ub300 \ucf54\ub4dc\ub85c \uc5f0\uacb0\ud558\uc5ec \uc2e4\uc2dc\uac04 \uacf5\uc720 >", color = green, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) } }); Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = green) })
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this lambda can be
 * passed to one directly.
 */
internal val fillRecommendedButtonContent: @Composable RowScope.() -> Unit = {
    Text("\uD83D\uDCA1 \uCD94\uCC9C \uC0C1\uBE44\uD15C 15\uC885 \uBC14\uB85C \uCC44\uC6B0\uAE30", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Uses the ink color, while the other secondary action further down uses green.
 */
internal val pickManuallyButtonContent: @Composable RowScope.() -> Unit = {
    Text("\uc9c1\uc811 \uc120\ud0dd", color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Places the icon, then an 8dp gap, then the label. The icon's null contentDescription marks it as
 * decorative, so screen readers announce only the text.
 */
internal val registerProductButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.AddAPhoto, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("\uc81c\ud488 \ub4f1\ub85d\ud558\uae30", fontWeight = FontWeight.Bold)
}

/**
 * Sets no size or weight, so the button's default text style applies apart from the green color.
 */
internal val browseSamplesButtonContent: @Composable RowScope.() -> Unit = {
    Text("\uc0d8\ud50c \uc81c\ud488\uc73c\ub85c \ub458\ub7ec\ubcf4\uae30", color = green)
}
