package com.brirevel.app

import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Runs OCR on the date photo (or the front photo when no date photo is given) and returns
 * every date [LabelParser.extractDatesFromText] can pull from the recognized text.
 *
 * Returns an empty list on any failure other than cancellation, or when no recognizable dates exist.
 */
internal suspend fun PhotoAnalyzer.extractDatesOnlyBlock(
    datePath: String,
    frontPath: String,
): List<LocalDate> {
    return try {
        // Prefer datePath; fall back to frontPath when datePath is blank.
        val target = datePath.ifBlank { frontPath }
        // With both paths blank there is no photo to read, so return before calling the
        // recognizer.
        if (target.isBlank()) return emptyList()
        val text = PhotoAnalyzer.sharedTextRecognizer.process(
            InputImage.fromFilePath(context, Uri.fromFile(File(target))),
        ).await().text
        val direct = LabelParser.extractDatesFromText(text)
        if (direct.isNotEmpty()) {
            direct
        } else {
            // First pass found nothing — try the center-crop retry on the same photo.
            val retried = retryWithCenterCrop(target, PhotoAnalyzer.sharedTextRecognizer)
            // When datePath was blank, target already equals frontPath, so the front fallback is
            // skipped to avoid reading the same file twice.
            if (retried.isNotEmpty()) {
                retried
            } else if (frontPath.isNotBlank() && frontPath != target) {
                // Last try: OCR frontPath too when it is a different photo.
                val frontText = PhotoAnalyzer.sharedTextRecognizer.process(
                    InputImage.fromFilePath(context, Uri.fromFile(File(frontPath))),
                ).await().text
                val fromFront = LabelParser.extractDatesFromText(frontText)
                if (fromFront.isNotEmpty()) fromFront else emptyList()
            } else {
                emptyList()
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure, from loading the file to recognition, gives an empty list instead of
        // propagating.
        emptyList()
    }
}
