/*
 * Draws the bottom deck of the one-handed camera screen: a fixed 88dp row with a round shutter
 * button and a status or action area beside it, mirrored by shutterHand. The shutter's ring and
 * fill colors are chosen first from the limit, edit and slot inputs. Two composable lambdas,
 * actionContent and shutterButton, are then placed in a Row in an order set by isLeftShutter. The
 * deck keeps no state; every tap goes back to the caller through the callback parameters.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Bottom control bar of the in-app camera; the shutter sits on the side of the hand chosen by shutterHand.
@Composable
internal fun OneHandedCameraControlDeck(
    controller: InAppCameraController,
    shutterHand: CameraShutterHand,
    busy: Boolean,
    isLimitReached: Boolean,
    effectiveSlot: Int,
    activeProductNumber: Int,
    editItem: BatchDraftItem?,
    editSlot: Int,
    step2WaitingItem: BatchDraftItem?,
    lastCapturedItem: BatchDraftItem?,
    capturedCount: Int,
    onCancelEdit: () -> Unit,
    onRetakeCurrentFront: () -> Unit,
    onSkipDate: () -> Unit,
    onQuickAddSkippedDate: (BatchDraftItem) -> Unit,
    onShutterTap: () -> Unit
) {
    // This one flag drives all the mirroring: the order of items in the row, which side gets the
    // wider padding, and which way the action area aligns.
    val isLeftShutter = shutterHand.isLeft()
    // The ring color follows a fixed order: the limit comes before edit mode, and edit mode comes
    // before the slot. For example, if the limit is reached during an edit, the ring is
    // translucent white, not the amber edit color.
    val shutterOuterColor = when {
        isLimitReached -> Color.White.copy(alpha = 0.32f)
        editItem != null -> Color(0xFFFBBF24)
        effectiveSlot == 0 -> Color(0xFFFFFFFF)
        else -> Color(0xFFFFD5CC)
    }
    // Unlike the ring, the inner fill ignores edit mode. It only tells apart the limit, slot 0 and
    // every other slot.
    val shutterInnerColor = when {
        isLimitReached -> Color(0xFF3A443F)
        effectiveSlot == 0 -> Color(0xFF236B56)
        else -> Coral
    }
    // weight(1f) gives this Box all the row width the shutter and spacer leave free. Its content
    // aligns to the edge away from the shutter: the end when the shutter is on the left, the start
    // otherwise.
    val actionContent: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            contentAlignment = if (isLeftShutter) Alignment.CenterEnd else Alignment.CenterStart
        ) {
            // The branches are checked in order and the first match wins. So edit mode hides the
            // date and capture statuses, and the limit message appears only when no earlier case
            // applies.
            when {
                // When editItem is set, editSlot 0 shows cancel and editSlot 1 or 2 shows retake.
                // Any other editSlot falls through to the later branches.
                editItem != null && editSlot == 0 -> OneHandedGhostButton(
                    text = "キャンセル",
                    textColor = Color.White,
                    enabled = !isLimitReached && !busy,
                    onClick = onCancelEdit
                )

                editItem != null && editSlot in 1..2 -> OneHandedGhostButton(
                    text = "撮り直し",
                    textColor = Coral,
                    enabled = !isLimitReached && !busy,
                    onClick = onRetakeCurrentFront
                )

                // Skip needs a ready camera, the same checks as the shutter. Cancel and retake
                // only check the limit and busy.
                step2WaitingItem != null -> Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = if (isLeftShutter) Alignment.End else Alignment.Start
                ) {
                    OneHandedAccentStatus(
                        text = "日付待ち ${activeProductNumber}",
                        alignEnd = isLeftShutter
                    )
                    OneHandedGhostButton(
                        text = "日付はスキップ",
                        textColor = Coral,
                        enabled = controller.isCameraReady && !busy && !isLimitReached,
                        onClick = onSkipDate
                    )
                }

                // This button checks only busy, so it stays enabled after the limit is reached. It
                // hands lastCapturedItem straight to the callback.
                lastCapturedItem != null && lastCapturedItem.dateSkipped && effectiveSlot == 5 -> Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = if (isLeftShutter) Alignment.End else Alignment.Start
                ) {
                    OneHandedAccentStatus(
                        text = "日付なし #${capturedCount} 保存済み",
                        alignEnd = isLeftShutter
                    )
                    OneHandedGhostButton(
                        text = "+ 日付を追加",
                        textColor = Coral,
                        enabled = !busy,
                        onClick = { onQuickAddSkippedDate(lastCapturedItem) }
                    )
                }

                // This shows only after a capture whose datePhoto is non-blank, and only while
                // effectiveSlot is 1 or 2.
                lastCapturedItem != null && lastCapturedItem.datePhoto.isNotBlank() && effectiveSlot in 1..2 -> OneHandedAccentStatus(
                    text = "#${capturedCount} に追加済み",
                    alignEnd = isLeftShutter
                )

                // Reached only when none of the edit, date-waiting or last-capture cases apply, so
                // those states can hide the limit message.
                isLimitReached -> OneHandedSecondaryStatus(
                    text = "保存できる商品数の上限に達しました",
                    alignEnd = isLeftShutter
                )

                else -> OneHandedSecondaryStatus(
                    text = if (capturedCount == 0) "まだ撮影していません" else "$capturedCount 商品を保存済み",
                    alignEnd = isLeftShutter
                )
            }
        }
    }
    // The same three conditions gate both the tap and the skip-date button. The spinner below
    // shows while busy, when taps are already ignored.
    val shutterButton: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(72.dp),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier
                    .size(72.dp)
                    .clickable(enabled = controller.isCameraReady && !busy && !isLimitReached) {
                        // The deck starts no capture itself; the caller decides what a tap does.
                        onShutterTap()
                    },
                shape = CircleShape,
                color = Color.Transparent,
                border = BorderStroke(
                    width = 5.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(
                            shutterOuterColor,
                            Color.White.copy(alpha = 0.42f),
                            shutterOuterColor
                        )
                    )
                )
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // While busy, a 32dp spinner takes the place of the 56dp colored dot inside
                    // the 72dp ring.
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color.White, strokeWidth = 3.dp)
                    } else {
                        Spacer(
                            modifier = Modifier
                                .size(56.dp)
                                .background(shutterInnerColor, CircleShape)
                        )
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF141B17)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(color = Color.White.copy(alpha = 0.08f), thickness = 1.dp)
        // The shutter side gets 18dp and the action side 12dp. With the shutter on the right,
        // start is 12dp and end is 18dp.
        val startPadding = if (isLeftShutter) 18.dp else 12.dp
        val endPadding = if (isLeftShutter) 12.dp else 18.dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .padding(start = startPadding, end = endPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shutter first for a left-hand shutter and last otherwise. The 18dp spacer stays
            // between them either way.
            if (isLeftShutter) {
                shutterButton()
                Spacer(modifier = Modifier.width(18.dp))
                actionContent()
            } else {
                actionContent()
                Spacer(modifier = Modifier.width(18.dp))
                shutterButton()
            }
        }
    }
}
