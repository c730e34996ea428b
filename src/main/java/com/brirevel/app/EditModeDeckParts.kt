/*
 * Two composables for an edit-mode deck. One is a small amber-bordered square thumbnail of the
 * current preview. The other is a column that names the selected product and offers a tap target
 * to cancel editing. The column mirrors its alignment by shutter side and ignores taps while busy.
 */
package com.brirevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank

@Composable
fun PreviewThumbnailSurface(currentPreview: String) {
    // A blank path returns before the Surface, so no empty black box is drawn.
    if (currentPreview.isBlank()) return
    Surface(
        modifier = Modifier
            .size(48.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color.Black,
        border = BorderStroke(
            width = 1.dp,
            color = Color(0xFFFBBF24)
        )
    ) {
        // The preview is cropped to fill the whole 48dp square inside the border.
        PhotoPreview(
            path = currentPreview,
            modifier = Modifier.fillMaxSize(),
            maxSize = 200,
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
fun RowScope.CancelEditColumn(
    isLeftShutter: Boolean,
    activeProductNumber: Int,
    busy: Boolean,
    onCancelEdit: () -> Unit
) {
    // With fill = false, the column can take up to its weighted share of the row but may stay
    // narrower. It aligns to End for the left shutter and to Start otherwise.
    Column(
        modifier = Modifier.weight(1f, fill = false),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (isLeftShutter) Alignment.End else Alignment.Start
    ) {
        Text(
            "제품 #$activeProductNumber 선택됨",
            color = Color(0xFFFDE68A),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        // This Surface receives the tap. When busy is true, clickable is disabled and onCancelEdit
        // is never called.
        Surface(
            modifier = Modifier.clickable(
                enabled = !busy,
                onClick = onCancelEdit
            ),
            shape = RoundedCornerShape(8.dp),
            color = Color.White.copy(alpha = 0.12f)
        ) {
            // The button is always disabled with an empty onClick, so it only draws the outline
            // and label. Its disabled content color is set at 0.82 alpha so the label stays
            // readable.
            OutlinedButton(
                onClick = {},
                enabled = false,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color.White,
                    disabledContentColor = Color.White.copy(alpha = 0.82f)
                )
            ) {
                Text("수정 취소", fontSize = 11.sp)
            }
        }
    }
}
