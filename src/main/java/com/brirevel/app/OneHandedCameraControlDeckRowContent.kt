/*
 * Draws the half of the one-handed camera deck that sits beside the shutter. It picks one of four
 * panels from state the caller passes in, in a fixed order: an item being edited, a reached limit,
 * an item waiting for its date photo, or a hint. It keeps no state of its own. Every action goes
 * out through the given callbacks or the controller, and busy is passed to the interactive
 * children. isLeftShutter sets the alignment and also swaps the order of paired children, so the
 * same child lands on the aligned edge on either side.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row content of the one-handed camera control deck: the editing, limit-reached,
// waiting-for-date and default hint states, mirrored by the shutter side.
@Composable
private fun RowScope.OneHandedCameraControlDeckRowContent(
    isLeftShutter: Boolean,
    editItem: BatchDraftItem?,
    editSlot: Int,
    isLimitReached: Boolean,
    step2WaitingItem: BatchDraftItem?,
    activeProductNumber: Int,
    busy: Boolean,
    onCancelEdit: () -> Unit,
    controller: InAppCameraController,
    onRetakeCurrentFront: () -> Unit,
    onSkipDate: () -> Unit,
    lastCapturedItem: BatchDraftItem?,
    onQuickAddSkippedDate: (BatchDraftItem) -> Unit,
    capturedCount: Int
) {
    // weight(1f) makes this box take the space its siblings leave in the caller's RowScope. The
    // content is aligned to the end when isLeftShutter is true and to the start otherwise,
    // matching the Column and text alignments below.
    Box(
        modifier = Modifier.weight(1f),
        contentAlignment = if (isLeftShutter) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // The branches are checked in priority order, so only the first match is shown. For
        // example, a non-null editItem with isLimitReached true still shows the edit panel, and a
        // step2WaitingItem only shows when there is no edit and the limit is not reached.
        when {
            editItem != null -> {
                // Slot 0 previews the front photo. Any other value, not just 1, previews the date
                // photo.
                val preview = if (editSlot == 0) editItem.frontPhoto else editItem.datePhoto
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Swapping the order keeps the thumbnail on the aligned edge. With a left
                    // shutter the box is end-aligned and the thumbnail comes last. Otherwise the
                    // box is start-aligned and the thumbnail comes first. The cancel column sits
                    // on the inner side either way.
                    if (isLeftShutter) {
                        CancelEditColumn(
                            isLeftShutter = isLeftShutter,
                            activeProductNumber = activeProductNumber,
                            busy = busy,
                            onCancelEdit = onCancelEdit
                        )
                        PreviewThumbnailSurface(currentPreview = preview)
                    } else {
                        PreviewThumbnailSurface(currentPreview = preview)
                        CancelEditColumn(
                            isLeftShutter = isLeftShutter,
                            activeProductNumber = activeProductNumber,
                            busy = busy,
                            onCancelEdit = onCancelEdit
                        )
                    }
                }
            }

            // The count in this headline is a literal, while isLimitReached is computed by the
            // caller. The two must change together.
            isLimitReached -> {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = if (isLeftShutter) Alignment.End else Alignment.Start
                ) {
                    Text(
                        text = "10개 담기 완료!",
                        color = Color(0xFF95E1B8),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // One line with an ellipsis keeps this panel a single line tall, so narrow
                    // widths cut the text instead of wrapping it.
                    Text(
                        text = "아래 칸을 눌러 확인하거나 분석을 시작하세요",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 11.sp,
                        textAlign = if (isLeftShutter) androidx.compose.ui.text.style.TextAlign.End else androidx.compose.ui.text.style.TextAlign.Start,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }
            }

            // This is the same mirroring as the edit panel. FrontRetakeButton ends up on the
            // aligned edge: last when the shutter is on the left, first otherwise. SkipDateButton
            // sits on the inner side.
            step2WaitingItem != null -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isLeftShutter) {
                        SkipDateButton(
                            controller = controller,
                            busy = busy,
                            onSkipDate = onSkipDate,
                            isLeftShutter = isLeftShutter
                        )
                        FrontRetakeButton(
                            controller = controller,
                            busy = busy,
                            onRetakeCurrentFront = onRetakeCurrentFront,
                            step2WaitingItem = step2WaitingItem
                        )
                    } else {
                        FrontRetakeButton(
                            controller = controller,
                            busy = busy,
                            onRetakeCurrentFront = onRetakeCurrentFront,
                            step2WaitingItem = step2WaitingItem
                        )
                        SkipDateButton(
                            controller = controller,
                            busy = busy,
                            onSkipDate = onSkipDate,
                            isLeftShutter = isLeftShutter
                        )
                    }
                }
            }

            else -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = if (isLeftShutter) Alignment.End else Alignment.Start
                ) {
                    // Only the wording and alignment follow the shutter side. The hint has no
                    // behaviour of its own.
                    val hintText = if (isLeftShutter) "오른손은 제품, 왼손으로 촬영" else "왼손은 제품, 오른손으로 촬영"
                    Text(
                        text = hintText,
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = if (isLeftShutter) androidx.compose.ui.text.style.TextAlign.End else androidx.compose.ui.text.style.TextAlign.Start
                    )
                    // The quick-add chip appears only when the last captured item exists and had
                    // its date skipped. Otherwise the static guidance line is shown. While busy is
                    // true, the chip is still drawn, but clickable is disabled, so taps are
                    // ignored. The lambda passes the same lastCapturedItem that this composition
                    // checked.
                    if (lastCapturedItem != null && lastCapturedItem.dateSkipped) {
                        Surface(
                            modifier = Modifier.clickable(
                                enabled = !busy,
                                onClick = { onQuickAddSkippedDate(lastCapturedItem) }
                            ),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFF233842),
                            border = BorderStroke(1.dp, Color(0xFF568EA6))
                        ) {
                            // The label is given capturedCount, while the click handler is given
                            // the item itself.
                            QuickAddCapturedLabel(capturedCount = capturedCount)
                        }
                    } else {
                        // This fallback line is also limited to one line with an ellipsis, so the
                        // hint column keeps the same height as the chip variant on narrow layouts.
                        Text(
                            text = "앞면 1장 → 기한 1장 순서로 담겨요",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 10.5.sp,
                            textAlign = if (isLeftShutter) androidx.compose.ui.text.style.TextAlign.End else androidx.compose.ui.text.style.TextAlign.Start,
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
