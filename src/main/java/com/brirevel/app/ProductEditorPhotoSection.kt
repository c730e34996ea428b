/*
 * Renders the top of the product editor: notices about how the form was filled, then a two-slot
 * photo area for the front-cover photo and the expiry-date photo. ProductEditorPhotoSection picks
 * each slot's displayed path, preferring the custom photo over the analyzed one, and hands it to
 * EditorPhotoSlotCard. It keeps two pieces of local UI state: the photo opened for enlargement and
 * the slot waiting for delete confirmation. Slot index 0 means the front photo and 1 means the
 * date photo in every camera, gallery and clear callback, so callers must read them the same way.
 * A delete reaches onClearPhoto only after the user confirms in the dialog.
 */
package com.brirevel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable

/**
 * Shows the staple-link banner first, then either the manual-entry banner or the analysis banner,
 * then any warnings. When isManual is true, the analysis banner is skipped even if analysis is
 * non-null, but that analysis's warnings are still shown at the end.
 */
@Composable
internal fun ProductEditorModeBanners(
    stapleHint: String?,
    isManual: Boolean,
    analysis: Analysis?,
) {
    // isNullOrBlank treats null, an empty string and whitespace-only text alike, so any of them
    // hides the staple banner.
    if (!stapleHint.isNullOrBlank()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFFEDF6EE),
            border = BorderStroke(1.2.dp, Color(0xFFC8E6C9)),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🛒", fontSize = 22.sp)
                Column {
                    Text("상비템 [$stapleHint] 과 자동 연결", color = green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("저장 시 상비템에 이 제품명이 등록되어 [보관 중]으로 자동 표시됩니다.", color = ink.copy(alpha = 0.75f), fontSize = 12.sp)
                }
            }
        }
    }
    if (isManual) {
        Surface(shape = RoundedCornerShape(16.dp), color = lime.copy(alpha = 0.7f)) {
            Text(
                text = "✍️  직접 입력 모드예요\n빈 칸을 채운 뒤 등록하세요.",
                color = ink,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                modifier = Modifier.fillMaxWidth().padding(14.dp),
            )
        }
    } else if (analysis != null) {
        // Only the CLOUD method gets the lime and green styling and the cloud wording; every other
        // AnalysisMethod value falls through to the orange on-device banner.
        val isCloud = analysis.method == AnalysisMethod.CLOUD
        val analysisBannerColor = if (isCloud) lime else Color(0xFFFFF7ED)
        Surface(shape = RoundedCornerShape(16.dp), color = analysisBannerColor) {
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                Text(
                    text = if (isCloud) {
                        "✨ Google Gemini AI 정밀 분석 완료\n사진을 탭하면 크게 확대해 기한 숫자를 다시 확인할 수 있어요."
                    } else {
                        "📱 휴대폰에서 글자를 읽은 결과예요 (로컬 간이 모드)\n휴대폰에서는 사진 속 글자만 읽어요. 제품을 알아보는 온라인 분석보다 이름·분류·날짜가 잘못 읽힐 수 있으니, 저장 전에 사진과 비교해 주세요."
                    },
                    color = if (isCloud) green else Color(0xFFC2410C),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(6.dp))
                // The source line repeats the mode label and adds analysis.source in parentheses,
                // so the user sees which path produced the fields.
                Text(
                    text = if (isCloud) "✨ Gemini AI 클라우드 (${analysis.source})" else "📱 기기 로컬 간이 분석 (${analysis.source})",
                    color = if (isCloud) green.copy(alpha = 0.8f) else Color(0xFF9A3412),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    // Warnings appear as separate coral lines after the banners, whatever isManual is; a null
    // analysis or a null warnings list shows nothing.
    analysis?.warnings?.forEach { warning -> Text(text = warning, color = coral, fontSize = 13.sp) }
}

/**
 * Each slot is addressed by an index passed to onPickGallery, onTakeCamera and onClearPhoto: 0 for
 * the front cover and 1 for the expiry date. The dialog and the enlarge modal are drawn outside
 * the Column, so they open as overlays instead of taking layout space.
 */
@Composable
internal fun ProductEditorPhotoSection(
    analysis: Analysis?,
    frontPhoto: String,
    datePhoto: String,
    customFrontPhoto: String,
    customDatePhoto: String,
    onPickGallery: (Int) -> Unit,
    onTakeCamera: (Int) -> Unit,
    onClearPhoto: (Int) -> Unit,
) {
    // A non-null pair of path and title opens PhotoInspectModal; null keeps it closed. remember
    // keeps the value across recompositions only while this composable stays in composition.
    var inspectPhoto by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the slot index whose deletion awaits confirmation; null hides the AlertDialog.
    var confirmDeleteSlot by remember { mutableStateOf<Int?>(null) }
    // The custom photo wins when it is non-blank. For example, customFrontPhoto "" with frontPhoto
    // "a.jpg" shows "a.jpg", and whitespace-only custom text also falls back, because ifBlank
    // checks blankness.
    val effectiveFront = customFrontPhoto.ifBlank { frontPhoto }
    val effectiveDate = customDatePhoto.ifBlank { datePhoto }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("제품 사진", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The optional-photo hint appears only while both slots are blank; once either slot
            // has a photo, the tap-to-enlarge hint replaces it.
            Text(
                text = if (effectiveFront.isBlank() && effectiveDate.isBlank()) "선택 사항 · 촬영 또는 앨범 추가" else "사진을 탭하면 크게 확대돼요",
                color = muted,
                fontSize = 11.sp,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The lambdas read effectiveFront from this composition, so the path set into
            // inspectPhoto is the one currently shown in the card.
            EditorPhotoSlotCard(
                title = "01 제품 표지",
                path = effectiveFront,
                onInspect = { inspectPhoto = effectiveFront to "01 제품 표지" },
                onCamera = { onTakeCamera(0) },
                onGallery = { onPickGallery(0) },
                onDelete = { confirmDeleteSlot = 0 },
                modifier = Modifier.weight(1f),
            )
            EditorPhotoSlotCard(
                title = "02 소비기한",
                path = effectiveDate,
                onInspect = { inspectPhoto = effectiveDate to "02 소비기한" },
                onCamera = { onTakeCamera(1) },
                onGallery = { onPickGallery(1) },
                onDelete = { confirmDeleteSlot = 1 },
                modifier = Modifier.weight(1f),
            )
        }
    }

    // The confirm button clears confirmDeleteSlot before calling onClearPhoto, so the dialog
    // closes whatever the callback does. The message names the front cover for slot 0 and the
    // expiry date for any other value.
    confirmDeleteSlot?.let { slot ->
        AlertDialog(
            onDismissRequest = { confirmDeleteSlot = null },
            confirmButton = {
                TextButton(onClick = { confirmDeleteSlot = null; onClearPhoto(slot) }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteSlot = null }) { Text("취소") } },
            title = { Text("사진 삭제") },
            text = { Text("${if(slot==0) "제품 표지" else "소비기한"} 사진이 제거됩니다.") },
        )
    }

    // The list is rebuilt from the current effective paths and keeps only non-blank ones, so with
    // just a date photo the modal gets a one-item list. The tapped path and title are passed
    // separately, and the closing lambda resets inspectPhoto to null.
    inspectPhoto?.let { (path, title) ->
        val photos = listOfNotNull(
            effectiveFront.takeIf(String::isNotBlank)?.let { InspectablePhoto(it, "01 제품 표지") },
            effectiveDate.takeIf(String::isNotBlank)?.let { InspectablePhoto(it, "02 소비기한") },
        )
        PhotoInspectModal(path, title, photos) { inspectPhoto = null }
    }
}

/**
 * Camera and album buttons are always shown, so a photo can be added to an empty slot or replace
 * an existing one. Delete and enlarge are offered only when path is non-blank.
 */
@Composable
private fun EditorPhotoSlotCard(
    title: String,
    path: String,
    onInspect: () -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFDDE3DC)),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // With no photo the delete icon is not drawn at all, so onDelete cannot fire for
                // an empty slot.
                if (path.isNotBlank()) {
                    Icon(
                        imageVector = Icons.Outlined.DeleteOutline,
                        contentDescription = "사진 삭제",
                        modifier = Modifier.size(18.dp).clickable(onClick = onDelete),
                        tint = coral,
                    )
                }
            }
            // enabled = path.isNotBlank() keeps a tap on the empty placeholder from calling
            // onInspect with a blank path. The clip is applied before background and clickable, so
            // the fill and the touch ripple both keep the rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(104.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(canvas)
                    .clickable(enabled = path.isNotBlank(), onClick = onInspect),
                contentAlignment = Alignment.Center,
            ) {
                if (path.isNotBlank()) {
                    // ContentScale.Crop fills the fixed 104dp-high box and trims whatever part of
                    // the image exceeds the box's aspect ratio; title and 420 are passed
                    // positionally to PhotoPreview.
                    PhotoPreview(
                        path,
                        Modifier.fillMaxSize(),
                        title,
                        420,
                        contentScale = ContentScale.Crop,
                    )
                    // Declared after the preview inside the Box, this badge is drawn on top of it
                    // in the bottom-end corner.
                    Surface(
                        modifier = Modifier.align(Alignment.BottomEnd),
                        shape = RoundedCornerShape(topStart = 8.dp),
                        color = Color.Black.copy(alpha = 0.6f),
                    ) {
                        Text("확대 🔎", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp))
                    }
                } else {
                    // The placeholder carries no click action, because the Box's clickable is
                    // disabled while path is blank.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(imageVector = Icons.Outlined.AddAPhoto, contentDescription = null, modifier = Modifier.size(22.dp), tint = muted)
                        Spacer(Modifier.height(4.dp))
                        Text("사진 없음", color = muted, fontSize = 11.sp)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight 1f, so the camera and album buttons split the card's
                // width equally at a fixed 30dp height.
                OutlinedButton(
                    onClick = onCamera,
                    modifier = Modifier.weight(1f).height(30.dp),
                    shape = RoundedCornerShape(9.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                ) { Text("📷", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                OutlinedButton(
                    onClick = onGallery,
                    modifier = Modifier.weight(1f).height(30.dp),
                    shape = RoundedCornerShape(9.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                ) { Text("앨범", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
