package com.brirevel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A photo of a product from a file path or a content/file URI, decoded off the main thread and
 * scaled down so its longer side is about maxSize pixels. While nothing could be decoded (a blank
 * path, a missing file) the fallback is drawn instead. With enlargeOnTap a tap shows the photo
 * large in a dialog, under its title.
 */
@Composable
fun PhotoPreview(
    path: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    maxSize: Int = 512,
    contentScale: ContentScale = ContentScale.Crop,
    enlargeOnTap: Boolean = false,
    title: String? = null,
    fallback: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, path, maxSize) {
        value = if (path.isBlank()) null else withContext(Dispatchers.IO) { decodePreview(context, path, maxSize) }
    }
    var enlarged by remember { mutableStateOf(false) }
    Box(
        modifier = if (enlargeOnTap && bitmap != null) modifier.clickable { enlarged = true } else modifier,
        contentAlignment = Alignment.Center,
    ) {
        val shown = bitmap
        if (shown != null) {
            Image(shown.asImageBitmap(), contentDescription, Modifier.matchParentSize(), contentScale = contentScale)
        } else {
            fallback?.invoke()
        }
    }
    val large = bitmap
    if (enlarged && large != null) {
        Dialog(onDismissRequest = { enlarged = false }) {
            Column(
                Modifier.fillMaxWidth().background(Color.Black).clickable { enlarged = false }.padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (!title.isNullOrBlank()) {
                    Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                }
                Image(large.asImageBitmap(), contentDescription, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
            }
        }
    }
}

// Reads the bounds first, then decodes with the power-of-two sample that keeps the longer side
// at or above maxSize. Returns null when the source cannot be read.
private fun decodePreview(context: Context, path: String, maxSize: Int): Bitmap? = runCatching {
    val uri = if (path.startsWith("content:") || path.startsWith("file:")) Uri.parse(path) else null
    fun open() = if (uri != null) context.contentResolver.openInputStream(uri) else File(path).takeIf { it.exists() }?.inputStream()
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (open() ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize.coerceAtLeast(1)) sample *= 2
    open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
}.getOrNull()
