/*
 * Shows a full-screen dialog where a product's name, date text, category, storage, quantity, note
 * and two photo slots are held as local Compose state, then copied into a Product when saved. Most
 * field state is keyed on the product id and the analysis, so opening another product or a new
 * analysis refills the form. Camera shots and gallery picks are written into a new file from
 * PhotoAnalyzer.newCapture(). Slot 0 is the front photo and any other slot is the date photo. The
 * date text is parsed on every recomposition, and that one parsed value drives both the duplicate
 * warning and the save check.
 */
package com.brirevel.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * Review and edit form for one product. A new product ([product] null) starts from the analysis
 * result, an existing one from its stored values. Saving hands the finished product to [onSave];
 * without a name or a valid date it is refused with a message.
 */
@Composable
fun ProductEditor(
    product: Product?,
    analysis: Analysis?,
    busy: Boolean,
    front: String,
    datePhoto: String,
    contextLabel: String?,
    duplicateCandidates: List<Product>,
    onClose: () -> Unit,
    onSave: (Product) -> Unit,
) {
    val context = LocalContext.current
    // Name and date text use rememberSaveable and survive activity recreation. Category and
    // storage use plain remember, so after recreation they fall back to the product's values, then
    // the analysis values, then FOOD and FRIDGE.
    var name by rememberSaveable(product?.id, analysis) { mutableStateOf(product?.name ?: analysis?.name.orEmpty()) }
    var category by remember(product?.id, analysis) { mutableStateOf(product?.category ?: analysis?.category ?: Category.FOOD) }
    var storage by remember(product?.id, analysis) { mutableStateOf(product?.storage ?: analysis?.storage ?: Storage.FRIDGE) }
    var dateText by rememberSaveable(product?.id, analysis) {
        // The stored expiry, or else the first analysed date, is turned into text with toString.
        // For a LocalDate this gives the ISO form that the parse further down reads back.
        mutableStateOf((product?.expiry ?: analysis?.dates?.firstOrNull())?.toString().orEmpty())
    }
    // Quantity and note are keyed only on the product id, so a new analysis for the same new
    // product keeps what was typed.
    var quantity by rememberSaveable(product?.id) { mutableIntStateOf(product?.quantity ?: 1) }
    var note by rememberSaveable(product?.id) { mutableStateOf(product?.note.orEmpty()) }
    // Unkeyed and unsaved, so a message stays until the next save press sets or clears it. The
    // camera failure path also writes here.
    var problem by remember { mutableStateOf<String?>(null) }

    // Photos chosen here replace the shown ones; a cleared slot saves without a photo.
    var customFront by rememberSaveable { mutableStateOf("") }
    var customDate by rememberSaveable { mutableStateOf("") }
    var frontCleared by rememberSaveable { mutableStateOf(false) }
    var dateCleared by rememberSaveable { mutableStateOf(false) }
    // The slot and file path must outlive the trip to the camera or picker activity, because the
    // launcher callbacks read them only when the result comes back.
    var shootingSlot by rememberSaveable { mutableIntStateOf(0) }
    var shootingPath by rememberSaveable { mutableStateOf("") }
    // A new photo also resets the slot's cleared flag, so picking after clearing shows the new
    // photo again.
    fun usePhoto(slot: Int, path: String) {
        if (slot == 0) { customFront = path; frontCleared = false } else { customDate = path; dateCleared = false }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = File(shootingPath)
        // An empty file is treated like a cancelled shot, and the prepared file is deleted. The
        // path is reset in both cases.
        if (ok && file.length() > 0L) usePhoto(shootingSlot, file.absolutePath) else file.delete()
        shootingPath = ""
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The picked content is copied into an app file so the saved product never points at
            // the foreign Uri. The !! turns a null stream into an exception, which makes
            // runCatching delete the copy.
            val copy = PhotoAnalyzer(context).newCapture()
            runCatching {
                context.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            }.onSuccess { usePhoto(shootingSlot, copy.absolutePath) }.onFailure { copy.delete() }
        }
    }
    // Clearing only hides the path passed in from outside, because the front and datePhoto
    // parameters themselves never change here.
    val shownFront = if (frontCleared) "" else front
    val shownDate = if (dateCleared) "" else datePhoto

    // Turning off the platform width lets the Surface fill the whole screen instead of a narrow
    // dialog box.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = canvas) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (product == null) "제품 확인" else "제품 수정", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = onClose, enabled = !busy) { Text("닫기", color = muted) }
                }
                // The middle argument is true only when there is neither a stored product nor an
                // analysis.
                ProductEditorModeBanners(contextLabel, product == null && analysis == null, analysis)
                ProductEditorPhotoSection(
                    analysis = analysis,
                    frontPhoto = shownFront,
                    datePhoto = shownDate,
                    customFrontPhoto = customFront,
                    customDatePhoto = customDate,
                    onPickGallery = { slot -> shootingSlot = slot; gallery.launch("image/*") },
                    onTakeCamera = { slot ->
                        runCatching {
                            val file = PhotoAnalyzer(context).newCapture()
                            shootingSlot = slot
                            shootingPath = file.absolutePath
                            // getUriForFile throws when no FileProvider matches the authority.
                            // runCatching turns that, or a failed launch, into the camera message.
                            camera.launch(FileProvider.getUriForFile(context, context.packageName + ".photos", file))
                        }.onFailure { problem = "카메라를 열 수 없습니다." }
                    },
                    onClearPhoto = { slot ->
                        if (slot == 0) { customFront = ""; frontCleared = true } else { customDate = ""; dateCleared = true }
                    },
                )
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("제품 이름") }, singleLine = true)
                OutlinedTextField(
                    dateText, { dateText = it }, Modifier.fillMaxWidth(),
                    label = { Text("${analysis?.dateKind?.label ?: product?.dateKind?.label ?: "소비기한"} (예: 2026-12-31)") },
                    singleLine = true,
                )
                Text("분류", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Category.entries.forEach { c -> FilterChip(category == c, { category = c }, { Text("${c.emoji} ${c.label}") }) }
                }
                Text("보관", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Storage.entries.forEach { s -> FilterChip(storage == s, { storage = s }, { Text(s.label) }) }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("수량", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // The minus button stops at 1, while plus has no upper limit.
                    TextButton(onClick = { if (quantity > 1) quantity-- }) { Text("−") }
                    Text("$quantity", color = ink)
                    TextButton(onClick = { quantity++ }) { Text("+") }
                }
                OutlinedTextField(
                    note, { note = it }, Modifier.fillMaxWidth(), label = { Text("메모") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                )
                // Only ISO text such as "2026-12-31" parses, after trimming spaces. Text such as
                // "2026/12/31" gives null, which both hides the duplicate warning and blocks
                // saving.
                val expiry = try { LocalDate.parse(dateText.trim()) } catch (_: DateTimeParseException) { null }
                // Builds a key from the category name, the trimmed lowercased name and the date,
                // for example FOOD, " Milk ", 2026-12-31 gives "FOOD|milk|2026-12-31". It matches
                // this key only against other ACTIVE products, never the one being edited. The
                // warning is advisory and does not block saving.
                val duplicate = expiry != null && name.isNotBlank() && duplicateCandidates.any {
                    it.id != product?.id && it.status == ItemStatus.ACTIVE &&
                        it.activeDedupeKey() == "${category.name}|${name.trim().lowercase()}|$expiry"
                }
                if (duplicate) Text("같은 이름과 기한의 제품이 이미 보관함에 있어요.", color = coral, fontSize = 13.sp)
                problem?.let { Text(it, color = coral, fontSize = 13.sp) }
                Button(
                    onClick = {
                        problem = when {
                            // A blank name is reported before a bad date, so only one message
                            // shows at a time.
                            name.isBlank() -> "제품 이름을 입력해 주세요."
                            expiry == null -> "기한 날짜를 입력해 주세요. (예: 2026-12-31)"
                            else -> null
                        }
                        if (problem == null && expiry != null) {
                            // A new product takes its date kind, sub-category and child flag from
                            // the analysis, falling back to USE_BY, empty and false. An existing
                            // product keeps every field that the copy below does not overwrite.
                            val base = product ?: Product(
                                name = name.trim(),
                                expiry = expiry,
                                dateKind = analysis?.dateKind ?: DateKind.USE_BY,
                                subCategory = analysis?.subCategory.orEmpty(),
                                isChild = analysis?.isChild ?: false,
                            )
                            onSave(
                                base.copy(
                                    name = name.trim(), category = category, storage = storage, expiry = expiry,
                                    quantity = quantity, note = note.trim(),
                                    frontPhoto = customFront.ifBlank { shownFront },
                                    datePhoto = customDate.ifBlank { shownDate },
                                )
                            )
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = green),
                ) { Text(if (product == null) "보관함에 등록" else "수정 저장", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
