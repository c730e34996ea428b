package com.brirevel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * 휴대폰 안에서 사진을 다룬다: 촬영 파일, 저장용/전송용 압축, ML Kit 글자 읽기와 바코드 인식.
 */
class PhotoAnalyzer(internal val context: Context) {

    /** A new empty file under filesDir/drafts for the camera to write into. */
    fun newCapture(): File {
        val dir = File(context.filesDir, "drafts").apply { mkdirs() }
        return File(dir, "capture_${System.currentTimeMillis()}_${UUID.randomUUID()}.jpg").apply { createNewFile() }
    }

    /**
     * Writes an upright JPEG whose longer side is at most [maxSide] and returns its path: under
     * filesDir/photos to keep, or under cacheDir/upload when [temporary] (callers delete those).
     */
    suspend fun compress(path: String, maxSide: Int = 1600, quality: Int = 85, temporary: Boolean = false): String =
        withContext(Dispatchers.IO) {
            val bitmap = decodeUpright(path, maxSide)
            require(bitmap != null) { "사진을 읽을 수 없습니다. 다시 촬영해 주세요." }
            val longer = maxOf(bitmap.width, bitmap.height)
            val scaled = if (longer > maxSide) {
                val ratio = maxSide.toFloat() / longer
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt().coerceAtLeast(1), (bitmap.height * ratio).toInt().coerceAtLeast(1), true)
            } else bitmap
            val dir = if (temporary) File(context.cacheDir, "upload") else File(context.filesDir, "photos")
            dir.mkdirs()
            val out = File(dir, "${UUID.randomUUID()}.jpg")
            FileOutputStream(out).use { check(scaled.compress(Bitmap.CompressFormat.JPEG, quality, it)) }
            out.absolutePath
        }

    /**
     * On-device reading: the text of both photos through [LabelParser], dates retried as in
     * [extractDatesOnly], and a scanned barcode looked up in [BarcodeCatalog].
     */
    suspend fun analyze(front: String, date: String): Analysis {
        val frontText = readText(front)
        val dateText = if (date.isBlank() || date == front) "" else readText(date)
        val parsed = LabelParser.analyze(frontText, dateText)
        val withDates = if (parsed.dates.isEmpty()) parsed.copy(dates = extractDatesOnly(date, front)) else parsed
        val barcode = scanBarcodeFromPair(front, date) ?: return withDates
        val catalogMatch = BarcodeCatalog.find(barcode, context)
        // As with the server's answer, the catalogue fills in only when no name was read.
        return if (withDates.name.isBlank() && catalogMatch != null) {
            withDates.copy(
                name = catalogMatch.name,
                category = catalogMatch.category,
                storage = catalogMatch.storage,
                barcode = barcode,
                subCategory = catalogMatch.subCategory.ifBlank { withDates.subCategory },
            )
        } else {
            withDates.copy(barcode = barcode)
        }
    }

    suspend fun extractDatesOnly(datePath: String, frontPath: String): List<LocalDate> =
        extractDatesOnlyBlock(datePath, frontPath)

    /** The first barcode on the front photo, else on the date photo. */
    suspend fun scanBarcodeFromPair(frontPath: String, datePath: String): String? =
        scanBarcodeBlock(frontPath) ?: scanBarcodeBlock(datePath)

    /** Reads only the middle of the photo, enlarged, for date labels lost in a busy full frame. */
    internal suspend fun retryWithCenterCrop(path: String, recognizer: TextRecognizer): List<LocalDate> {
        val bitmap = withContext(Dispatchers.IO) { decodeUpright(path, 2048) } ?: return emptyList()
        val w = bitmap.width
        val h = bitmap.height
        val crop = Bitmap.createBitmap(bitmap, w / 5, h / 5, (w * 3 / 5).coerceAtLeast(1), (h * 3 / 5).coerceAtLeast(1))
        val enlarged = Bitmap.createScaledBitmap(crop, crop.width * 2, crop.height * 2, true)
        val text = recognizer.process(InputImage.fromBitmap(enlarged, 0)).await().text
        return LabelParser.extractDatesFromText(text)
    }

    // As in extractDatesOnlyBlock, any failure from loading to recognition reads as no text, so
    // the label falls back to the user's input.
    private suspend fun readText(path: String): String {
        if (path.isBlank()) return ""
        return try {
            val image = withContext(Dispatchers.IO) { InputImage.fromFilePath(context, Uri.fromFile(File(path))) }
            sharedTextRecognizer.process(image).await().text
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            ""
        }
    }

    private fun decodeUpright(path: String, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val degrees = runCatching { ExifInterface(path).rotationDegrees }.getOrDefault(0)
        if (degrees == 0) return decoded
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    }

    companion object {
        /** One recognizer and one scanner for the whole process; created on first use. */
        val sharedTextRecognizer: TextRecognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
        val sharedBarcodeScanner: BarcodeScanner by lazy { BarcodeScanning.getClient() }
    }
}
