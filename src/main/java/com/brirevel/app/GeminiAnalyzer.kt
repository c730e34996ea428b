/*
 * Analyzes a photo pair by sending compressed front and date images to the server's /v1/analyze
 * endpoint while a barcode scan of the original photos runs concurrently. The server result is
 * then refined in order: a catalog match for the scanned barcode, locally extracted dates when
 * none came back, and a sub-category guessed from the name when still blank. Compressed temporary
 * files are deleted in the finally block whatever the outcome.
 */
package com.brirevel.app

import android.content.Context
import android.util.Base64
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GeminiAnalyzer(
    private val context: Context,
) {
    suspend fun analyze(front: String, date: String): Analysis = withContext(Dispatchers.IO) {
        val connection = AiConnection.read(context)
        // Failing this throws IllegalStateException before any photo is touched.
        check(connection.ready) { "설정에서 관리 서버에 기기를 먼저 연결해 주세요." }
        val temps = mutableListOf<String>()
        try {
            // Either photo stands in for a missing one: front "" and date "a.jpg" give f and d
            // both "a.jpg"; two blanks fail the next check.
            val f = if (front.isBlank()) date else front
            val d = if (date.isBlank()) front else date
            check(f.isNotBlank() && d.isNotBlank()) { "분석할 사진이 없습니다. 먼저 촬영해 주세요." }
            val analyzer = PhotoAnalyzer(context)
            // Each compressed path is added to temps at once, so it is deleted even if a later
            // step throws.
            val frontOut = analyzer.compress(f, 768, 75, true).also(temps::add)
            val dateOut = analyzer.compress(d, 1024, 82, true).also(temps::add)
            val body = JSONObject()
                .put("frontImage", encodeImage(frontOut))
                .put("dateImage", encodeImage(dateOut))

            coroutineScope {
                // The scan starts before the request so both overlap; a scan failure becomes null,
                // while a request failure propagates and coroutineScope cancels the scan.
                val barcodeDeferred = async {
                    runCatching { analyzer.scanBarcodeFromPair(f, d) }.getOrNull()
                }
                val json = ServerApi(connection).request("/v1/analyze", "POST", body)
                val analysis = parseGeminiAnalysis(json)
                val scannedBarcode = barcodeDeferred.await()
                val withBarcode = if (!scannedBarcode.isNullOrBlank()) {
                    val catalogMatch = BarcodeCatalog.find(scannedBarcode, context)
                    // Catalog values replace the server's only when the server returned no name;
                    // otherwise just the barcode is attached.
                    if (analysis.name.isBlank() && catalogMatch != null) {
                        val subCategory = catalogMatch.subCategory.ifBlank { analysis.subCategory }
                        analysis.copy(
                            name = catalogMatch.name,
                            category = catalogMatch.category,
                            storage = catalogMatch.storage,
                            barcode = scannedBarcode,
                            subCategory = subCategory,
                            isChild = ChildProductClassifier.verify(
                                aiIsChild = analysis.isChild,
                                name = catalogMatch.name,
                                subtitle = analysis.subtitle,
                                subCategory = subCategory,
                            )
                        )
                    } else {
                        analysis.copy(barcode = scannedBarcode)
                    }
                } else {
                    analysis
                }
                val withDates = if (withBarcode.dates.isEmpty()) {
                    // Extraction errors yield an empty list, leaving the server result unchanged.
                    val localDates = runCatching { analyzer.extractDatesOnly(d, f) }.getOrDefault(emptyList())
                    if (localDates.isNotEmpty()) withBarcode.copy(dates = localDates) else withBarcode
                } else {
                    withBarcode
                }
                withDates.let { item ->
                    val subCategory = if (item.subCategory.isBlank() && item.name.isNotBlank()) {
                        ProductSubCategories.guess(item.name, item.category)
                    } else {
                        item.subCategory
                    }
                    item.copy(subCategory = subCategory)
                }
            }
        } finally {
            // Only compressed outputs are deleted, never the original photos.
            for (t in temps) File(t).delete()
        }
    }

    private fun encodeImage(path: String): String {
        val file = File(path)
        // Files over 2,097,152 bytes (2 MiB) are rejected with IllegalArgumentException before
        // being read into memory.
        require(file.length() <= 2_097_152L) { "사진 용량이 큽니다. 제품 부분을 가까이 찍어 주세요." }
        return Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    }

}
