package com.brirevel.app

import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import java.io.File
import kotlinx.coroutines.tasks.await

/**
 * Runs ML Kit barcode scanning on [path] and returns the raw value of the first barcode found,
 * or null.
 */
internal suspend fun PhotoAnalyzer.scanBarcodeBlock(path: String): String? {
    // A blank path means no photo, so return null without calling the scanner.
    if (path.isBlank()) return null
    return try {
        val img = InputImage.fromFilePath(context, Uri.fromFile(File(path)))
        val barcodes = PhotoAnalyzer.sharedBarcodeScanner.process(img).await()
        // Only the first detected barcode counts, and a null rawValue also gives null.
        barcodes.firstOrNull()?.rawValue
    } catch (e: Exception) {
        null
    }
}
