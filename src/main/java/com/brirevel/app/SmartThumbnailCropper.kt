package com.brirevel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Generates square display thumbnails.
 *
 * - **Smart**: analyze the photo, then crop only the product square; results are cached on disk.
 * - **Standard**: downsampled decode, cached in memory only.
 */
object SmartThumbnailCropper {

    /**
     * Every smart thumbnail is a square of this side. Smart memory keys leave out targetSize
     * because of that.
     */
    private const val OUTPUT_PX = 256
    /**
     * Appears in smart memory keys and as the disk file-name prefix. Changing it makes every older
     * disk entry a miss, and those entries are deleted on the first smart load of the process.
     */
    private const val CACHE_VERSION = "v2"

    /**
     * Allows at most two subject detections at once. Decoding, the quick preview and cache I/O run
     * outside the permit.
     */
    private val analysisSemaphore = Semaphore(permits = 2)

    /** Sized in kilobytes. */
    private val memoryCache = object : LruCache<String, Bitmap>(64 * 1024) {
        // Sizes are counted in kilobytes, so the 64 * 1024 capacity holds about 64 MB of pixels.
        // At 4 bytes per pixel, a 256x256 thumbnail is 256 KB, so roughly 256 smart thumbnails
        // fit.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /** Cache entries from older cache versions are cleaned at most once per process. */
    @Volatile private var cleanedLegacyCache = false

    /** Longest side targeted when decoding sources for analysis. */
    private const val DECODE_TARGET_PX = 640

    /** Bound disk cache so repeated scans don't grow without limit. */
    private const val MAX_DISK_CACHE_FILES = 180
    /** Last known modification time per path, used to build memory cache keys. */
    private val knownModifiedMap = ConcurrentHashMap<String, Long>()

    /**
     * The modification time is part of both key shapes, so an edited file misses its old entry.
     * Standard keys include targetSize, so one path can be cached at several sizes.
     */
    private fun memoryKey(path: String, lastModified: Long, smartCrop: Boolean, targetSize: Int): String =
        if (smartCrop) "smart:$CACHE_VERSION:$lastModified:$path"
        else "std:$targetSize:$lastModified:$path"

    /**
     * A synchronous lookup that reads no file. It returns null until a load has recorded the
     * path's modification time, and it builds the key from that recorded time rather than from the
     * file.
     */
    fun peekMemory(path: String, smartCrop: Boolean, targetSize: Int): Bitmap? {
        if (path.isBlank()) return null
        // Only paths seen by one of the load methods have an entry here.
        val lastModified = knownModifiedMap[path] ?: return null
        return memoryCache.get(memoryKey(path, lastModified, smartCrop, targetSize))
            ?.takeUnless { it.isRecycled }
    }

    /**
     * Runs on the IO dispatcher. It records the file's current modification time so that later
     * peekMemory calls build the same key.
     */
    suspend fun loadStandardBitmap(path: String, targetSize: Int): Bitmap = withContext(Dispatchers.IO) {
        val lastModified = File(path).lastModified()
        knownModifiedMap[path] = lastModified
        val key = memoryKey(path, lastModified, smartCrop = false, targetSize = targetSize)
        // A recycled entry counts as a miss; the fresh decode below then replaces it under the
        // same key.
        memoryCache.get(key)?.takeUnless { it.isRecycled }?.let { return@withContext it }

        // The decode is downsampled with targetSize as the goal, so the longest side lands between
        // targetSize and about twice it (smaller only if the source is smaller).
        val decoded = decodeOrientedBitmap(path, targetSize)
            ?: throw IllegalStateException("Unable to decode standard thumbnail")
        memoryCache.put(key, decoded)
        decoded
    }

    /**
     * @param onQuickPreview optional first bitmap (center crop) before ML analysis completes.
     */
    suspend fun loadSmartProductBitmap(
        context: Context,
        path: String,
        productNameHint: String = "",
        onQuickPreview: (Bitmap) -> Unit = {},
    ): Bitmap = withContext(Dispatchers.IO) {
        // Looks in memory first, then in the disk cache, and only then decodes and analyses the
        // photo. A computed crop is written to disk and to memory. The onQuickPreview callback
        // runs on the IO thread, and only when both caches miss.
        val lastModified = File(path).lastModified()
        knownModifiedMap[path] = lastModified
        val key = memoryKey(path, lastModified, smartCrop = true, targetSize = OUTPUT_PX)
        memoryCache.get(key)?.takeUnless { it.isRecycled }?.let { return@withContext it }

        val cacheDir = File(context.cacheDir, "smart_thumbnails").apply { mkdirs() }
        // The flag is set before the scan, so the cleanup is attempted once per process even if
        // listing or deleting fails.
        if (!cleanedLegacyCache) {
            cleanedLegacyCache = true
            // Entries written by other cache versions can never be hit again.
            cacheDir.listFiles()
                ?.filter { it.isFile && !it.name.startsWith("${CACHE_VERSION}_") }
                ?.forEach { runCatching { it.delete() } }
        }
        // The name hashes the modification time and the path together, so an edited photo gets a
        // new file. The old file stays until pruning removes it.
        val cacheFile = File(cacheDir, "${CACHE_VERSION}_${sha256("$lastModified:$path")}.webp")

        // An empty or undecodable cache file is deleted, and the thumbnail is recomputed below.
        if (cacheFile.isFile && cacheFile.length() > 0) {
            val cached = BitmapFactory.decodeFile(cacheFile.absolutePath)
            if (cached != null) {
                memoryCache.put(key, cached)
                return@withContext cached
            }
            runCatching { cacheFile.delete() }
        }

        // Analysis works on a reduced copy. A 4000x3000 source gets a sample size of 4 and decodes
        // to 1000x750, so all crop math below is in those pixels.
        val decoded = decodeOrientedBitmap(path, DECODE_TARGET_PX)
            ?: throw IllegalStateException("Unable to decode smart thumbnail")
        val shortSide = min(decoded.width, decoded.height).toFloat()
        // The preview is a center square of the full short side. For 1000x750 that is a 750 square
        // starting at x = 125, scaled to 256.
        onQuickPreview(cropSquare(decoded, decoded.width / 2f, decoded.height / 2f, shortSide, OUTPUT_PX))

        val region = analysisSemaphore.withPermit {
            detectBalancedProductSquare(decoded)
        }
        // The region is in decoded-bitmap pixels; cropSquare clamps it to the bitmap.
        val cropped = cropSquare(decoded, region.centerX, region.centerY, region.size, OUTPUT_PX)
        // A failed disk write or prune is swallowed. The crop is still returned and kept in
        // memory.
        runCatching {
            FileOutputStream(cacheFile).use { stream ->
                cropped.compress(Bitmap.CompressFormat.WEBP, 82, stream)
            }
            pruneDiskCacheIfNeeded(cacheDir)
        }
        memoryCache.put(key, cropped)
        cropped
    }

    /**
     * All three values are in pixels of the analysed bitmap. size is the requested side before
     * cropSquare limits it to the short side.
     */
    private data class CropRegion(
        val centerX: Float,
        val centerY: Float,
        val size: Float,
    )

    /**
     * Main-subject schema (Balanced product square):
     * 1) Build one `subjectBox` (saliency-only or text-anchored subject).
     * 2) Add bounded safety margins around that subject, including inside-text safety.
     * 3) Keep clamped fit-to-center square from full source dimensions.
     * 4) Without a subject, fall back to the first barcode, then to a centered square.
     *
     * Do not use whole-image text union/margins where side labels/slogans can expand
     * the crop until the shirt/product disappears.
     */
    private suspend fun detectBalancedProductSquare(bitmap: Bitmap): CropRegion {
        /**
         * The order of preference is a text-based subject (optionally merged with saliency), then
         * saliency alone, then the first barcode, then a fixed centered square.
         */
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        val shortSide = minOf(w, h)
        val saliencyBox = computeForegroundSaliencyBox(bitmap)

        /**
         * Any failure in recognition or filtering yields null, so the crop then falls back to
         * saliency alone.
         */
        val primaryTextSafetyBox = runCatching {
            val image = InputImage.fromBitmap(bitmap, 0)
            val textResult = PhotoAnalyzer.sharedTextRecognizer.process(image).await()
            // Drop tiny blocks, edge text away from the center and text outside the inner band.
            val candidateBoxes = textResult.textBlocks.mapNotNull { block ->
                val box = block.boundingBox ?: return@mapNotNull null
                // With a 750 short side, blocks narrower than 18.75 px or shorter than 9 px are
                // dropped.
                if (box.width() < shortSide * 0.025f ||
                    box.height() < shortSide * 0.012f
                ) return@mapNotNull null

                val cx = box.exactCenterX()
                val cy = box.exactCenterY()
                val nearEdge =
                    box.left < w * 0.03f ||
                        box.top < h * 0.03f ||
                        box.right > w * 0.97f ||
                        box.bottom > h * 0.97f
                val nearCenter =
                    cx in (w * 0.24f)..(w * 0.76f) &&
                        cy in (h * 0.18f)..(h * 0.82f)
                // Text touching the outer 3% border is discarded only when its center also lies
                // outside the central window.
                if (nearEdge && !nearCenter) return@mapNotNull null

                val insideBand =
                    cx in (w * 0.14f)..(w * 0.86f) &&
                        cy in (h * 0.12f)..(h * 0.88f)
                // Every kept block must also have its center inside this wider band, whether or
                // not it touches an edge.
                if (!insideBand) return@mapNotNull null
                box
            }
            if (candidateBoxes.isEmpty()) return@runCatching null

            val expectedCenterX = saliencyBox?.centerX() ?: (w * 0.5f)
            val expectedCenterY = saliencyBox?.centerY() ?: (h * 0.5f)
            // Each block is scored by its normalised distance from the expected center minus an
            // area bonus; the lowest score wins. The area ratio is clamped to 0.002..0.25, so the
            // bonus is at most 0.15. A 150x75 block on a 750 short side has ratio 0.02 and earns
            // 0.012.
            var primary = candidateBoxes.minByOrNull { box ->
                val dx = ((box.exactCenterX() - expectedCenterX) / w)
                val dy = ((box.exactCenterY() - expectedCenterY) / h)
                val dist = hypot(dx, dy)
                val areaPriority = ((box.width().toFloat() * box.height()) / (shortSide * shortSide))
                    .coerceIn(0.002f, 0.25f)
                dist - (areaPriority * 0.6f)
            } ?: candidateBoxes.first()

            val primaryClusterBox = RectF(primary)
            // Two passes let blocks merged in the first pass widen the search window for the
            // second. Within one pass the window is fixed at the start, so unions made during the
            // loop do not enlarge it.
            repeat(2) {
                // With a 750 short side and a 150 px wide cluster, the margin is max(225, 112.5) =
                // 225 px on each side.
                val horizontalMargin = max(
                    shortSide * 0.30f,
                    primaryClusterBox.width() * 0.75f,
                )
                val verticalMargin = max(
                    shortSide * 0.32f,
                    primaryClusterBox.height() * 0.85f,
                )
                val expanded = RectF(
                    primaryClusterBox.left - horizontalMargin,
                    primaryClusterBox.top - verticalMargin,
                    primaryClusterBox.right + horizontalMargin,
                    primaryClusterBox.bottom + verticalMargin,
                )
                candidateBoxes.forEach { box ->
                    if (RectF.intersects(expanded, RectF(box))) {
                        primaryClusterBox.union(RectF(box))
                    }
                }
            }
            primaryClusterBox
        }.getOrNull()

        val subjectBox = when {
            primaryTextSafetyBox != null && saliencyBox != null -> {
                // The padding is at least 11% of the short side horizontally and 12% vertically,
                // and the padded box is clamped to the image.
                val margin = max(
                    primaryTextSafetyBox.width() * 0.28f,
                    shortSide * 0.11f,
                )
                val marginY = max(
                    primaryTextSafetyBox.height() * 0.30f,
                    shortSide * 0.12f,
                )
                val paddedTextBox = RectF(
                    (primaryTextSafetyBox.left - margin).coerceAtLeast(0f),
                    (primaryTextSafetyBox.top - marginY).coerceAtLeast(0f),
                    (primaryTextSafetyBox.right + margin).coerceAtMost(w),
                    (primaryTextSafetyBox.bottom + marginY).coerceAtMost(h),
                )
                // The zone reaches further above the text (22% of the short side) than to the
                // sides or below (15%). Saliency sitting mainly above the text is therefore still
                // merged.
                val expandedNearSubjectZone = RectF(
                    paddedTextBox.left - shortSide * 0.15f,
                    paddedTextBox.top - shortSide * 0.22f,
                    paddedTextBox.right + shortSide * 0.15f,
                    paddedTextBox.bottom + shortSide * 0.15f,
                )
                // Saliency is merged only when it lies near the text. A distant salient area does
                // not pull the crop away from the text.
                if (RectF.intersects(expandedNearSubjectZone, saliencyBox)) {
                    val union = RectF(paddedTextBox)
                    union.union(saliencyBox)
                    union
                } else {
                    paddedTextBox
                }
            }
            // Text without saliency gets slightly larger margins than the merged case above.
            primaryTextSafetyBox != null -> {
                val margin = max(
                    primaryTextSafetyBox.width() * 0.30f,
                    shortSide * 0.12f,
                )
                val marginY = max(
                    primaryTextSafetyBox.height() * 0.32f,
                    shortSide * 0.13f,
                )
                RectF(
                    (primaryTextSafetyBox.left - margin).coerceAtLeast(0f),
                    (primaryTextSafetyBox.top - marginY).coerceAtLeast(0f),
                    (primaryTextSafetyBox.right + margin).coerceAtMost(w),
                    (primaryTextSafetyBox.bottom + marginY).coerceAtMost(h),
                )
            }
            else -> saliencyBox
        }

        if (subjectBox != null) {
            // The size is 8% above the subject's larger side, limited to 54%..100% of the short
            // side. A 400x300 subject on a 750 short side gives 432, inside 405..750.
            val requiredSize = max(subjectBox.width(), subjectBox.height()) * 1.08f
            val size = requiredSize.coerceIn(shortSide * 0.54f, shortSide * 1.00f)
            val centeredOnSubjectX = subjectBox.centerX()
            val centeredOnSubjectY = subjectBox.centerY()

            // The center is shifted so that both text edges lie within 46% of the crop size from
            // it, keeping the text inside the square. With size 432 the limit is 198.72; text
            // spanning x 300..500 allows centers from 301.28 to 498.72. Text wider than 0.92 of
            // the size is centered instead.
            val boundedCenterX = primaryTextSafetyBox?.let {
                val halfCrop = size * 0.46f
                if (it.width() > halfCrop * 2f) it.centerX()
                else centeredOnSubjectX
                    .coerceAtLeast(it.right - halfCrop)
                    .coerceAtMost(it.left + halfCrop)
            } ?: centeredOnSubjectX

            val boundedCenterY = primaryTextSafetyBox?.let {
                val halfCrop = size * 0.46f
                if (it.height() > halfCrop * 2f) it.centerY()
                else centeredOnSubjectY
                    .coerceAtLeast(it.bottom - halfCrop)
                    .coerceAtMost(it.top + halfCrop)
            } ?: centeredOnSubjectY

            return CropRegion(
                centerX = boundedCenterX,
                centerY = boundedCenterY,
                size = size,
            )
        }

        /**
         * The barcode scan runs only when neither text nor saliency produced a subject.
         */
        val barcode = runCatching {
            val image = InputImage.fromBitmap(bitmap, 0)
            val result = PhotoAnalyzer.sharedBarcodeScanner.process(image).await()
            result.firstOrNull()?.boundingBox
        }.getOrNull()

        if (barcode != null) {
            // The crop is 2.4 times the barcode's larger side, limited to 56%..95% of the short
            // side.
            val size = (max(barcode.width(), barcode.height()).toFloat() * 2.4f)
                .coerceIn(shortSide * 0.56f, shortSide * 0.95f)
            return CropRegion(barcode.exactCenterX(), barcode.exactCenterY(), size)
        }

        /**
         * This is the last fallback: a centered square of 85% of the short side.
         */
        return CropRegion(w * 0.5f, h * 0.5f, shortSide * 0.85f)
    }

    /**
     * On-device saliency: finds the product (foreground), not the background.
     * Edge + color + center prior, weighted percentile bounding box.
     */
    private fun computeForegroundSaliencyBox(bitmap: Bitmap): RectF? {
        // The image is squashed to a 64x64 grid regardless of aspect ratio. Grid cells are mapped
        // back to source pixels using w and h.
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        val normW = 64
        val normH = 64
        val scaled = Bitmap.createScaledBitmap(bitmap, normW, normH, true)
        val pixels = IntArray(normW * normH)
        scaled.getPixels(pixels, 0, normW, 0, 0, normW, normH)

        fun luma(px: Int): Float {
            val r = (px shr 16) and 0xFF
            val g = (px shr 8) and 0xFF
            val b = px and 0xFF
            // These are the Rec. 601 luma weights.
            return r * 0.299f + g * 0.587f + b * 0.114f
        }

        // The score is chroma relative to the brightest channel, times brightness, and pixels
        // whose brightest channel is under 38 score zero. Pure red (255, 0, 0) scores 1, which
        // becomes 75 after the weight below.
        fun colorVividness(px: Int): Float {
            val r = (px shr 16) and 0xFF
            val g = (px shr 8) and 0xFF
            val b = px and 0xFF
            val maxC = max(r, max(g, b)).toFloat()
            val minC = min(r, min(g, b)).toFloat()
            if (maxC < 38f) return 0f
            val chroma = (maxC - minC) / maxC
            val bright = maxC / 255f
            return chroma * bright
        }

        val energy = FloatArray(normW * normH)
        var maxEnergy = 0f
        // Skipping a 3-cell border keeps the ±1 and ±normW neighbour reads in bounds and ignores
        // frame edges.
        val margin = 3
        for (y in margin until normH - margin) {
            val ny = (y + 0.5f) / normH
            for (x in margin until normW - margin) {
                val nx = (x + 0.5f) / normW
                val idx = y * normW + x
                val gx = abs(luma(pixels[idx + 1]) - luma(pixels[idx - 1]))
                val gy = abs(luma(pixels[idx + normW]) - luma(pixels[idx - normW]))
                val vivid = colorVividness(pixels[idx]) * 75f
                // The center prior is 1 at (0.5, 0.48) and falls off faster horizontally than
                // vertically, because of the 1.15 and 0.85 factors.
                val dx = (nx - 0.5f) * 1.15f
                val dy = (ny - 0.48f) * 0.85f
                val centerPrior = exp(-(dx * dx + dy * dy) * 2.4f)
                val e = (gx * 0.65f + gy * 0.65f + vivid) * centerPrior
                energy[idx] = e
                if (e > maxEnergy) maxEnergy = e
            }
        }

        // A nearly flat image has no usable foreground, so the caller falls back to text, barcode
        // or center.
        if (maxEnergy <= 4f) return null

        // Only cells with at least 34% of the peak energy take part in the box, each weighted by
        // its energy.
        val threshold = maxEnergy * 0.34f
        val xs = ArrayList<Pair<Float, Float>>()
        val ys = ArrayList<Pair<Float, Float>>()
        var totalW = 0f
        for (y in margin until normH - margin) {
            val py = ((y + 0.5f) / normH) * h
            for (x in margin until normW - margin) {
                val idx = y * normW + x
                val e = energy[idx]
                if (e < threshold) continue
                val px = ((x + 0.5f) / normW) * w
                xs.add(px to e)
                ys.add(py to e)
                totalW += e
            }
        }
        // Fewer than 8 strong cells is treated as too little evidence. This also keeps
        // weightedPercentile from seeing an empty list.
        if (totalW <= 0f || xs.size < 8) return null

        xs.sortBy { it.first }
        ys.sortBy { it.first }
        // The box runs from the 6th to the 94th weighted percentile on each axis, padded by 6% of
        // that dimension and clamped to the image.
        val left = (weightedPercentile(totalW, xs, 0.06f) - w * 0.06f).coerceAtLeast(0f)
        val right = (weightedPercentile(totalW, xs, 0.94f) + w * 0.06f).coerceAtMost(w)
        val top = (weightedPercentile(totalW, ys, 0.06f) - h * 0.06f).coerceAtLeast(0f)
        val bottom = (weightedPercentile(totalW, ys, 0.94f) + h * 0.06f).coerceAtMost(h)

        if (right <= left || bottom <= top) return null
        return RectF(left, top, right, bottom)
    }

    /**
     * Walks the coordinates in sorted order and returns the first one at which the accumulated
     * weight reaches ratio * totalW. The list must be sorted and non-empty, because last() throws
     * on an empty list.
     */
    private fun weightedPercentile(
        totalW: Float,
        sorted: List<Pair<Float, Float>>,
        ratio: Float,
    ): Float {
        val target = totalW * ratio
        var acc = 0f
        for ((coord, weight) in sorted) {
            acc += weight
            if (acc >= target) return coord
        }
        return sorted.last().first
    }

    private fun cropSquare(src: Bitmap, centerX: Float, centerY: Float, size: Float, outPx: Int): Bitmap {
        val w = src.width
        val h = src.height
        val minSide = minOf(w, h)
        // The side is kept between 1 px and the short side, so the square always fits.
        val crop = size.roundToInt().coerceIn(1, minSide)

        // The position is clamped so the square stays inside the bitmap. In a 1000x750 bitmap,
        // center x 950 with crop 432 gives left 734, clamped to 568.
        val left = (centerX - crop / 2f).roundToInt().coerceIn(0, (w - crop).coerceAtLeast(0))
        val top = (centerY - crop / 2f).roundToInt().coerceIn(0, (h - crop).coerceAtLeast(0))
        val cropped = Bitmap.createBitmap(src, left, top, crop, crop)
        // When the crop already matches outPx, the subset is returned unscaled.
        return if (crop == outPx) cropped else Bitmap.createScaledBitmap(cropped, outPx, outPx, true)
    }

    /** Downsampled decode with EXIF rotation and mirroring applied. */
    private fun decodeOrientedBitmap(absolutePath: String, targetSize: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(absolutePath, bounds)
        // A bounds-only decode that reports no size means the file is not a decodable image, and
        // null is returned.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        // The sample size doubles while the halved longest side still reaches targetSize. A 4000
        // px side with target 640 stops at 4, giving 1000.
        while ((largestSide / (sampleSize * 2)) >= targetSize) sampleSize *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        var decoded = BitmapFactory.decodeFile(absolutePath, opts) ?: return null
        val exif = ExifInterface(absolutePath)
        val degrees = exif.rotationDegrees
        val mirrored = exif.isFlipped
        // Rotation is applied first, then the horizontal mirror, both in one filtered copy.
        if (degrees != 0 || mirrored) {
            val matrix = Matrix()
            if (degrees != 0) matrix.postRotate(degrees.toFloat())
            if (mirrored) matrix.postScale(-1f, 1f)
            decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
        // Any exception from decoding or reading EXIF turns into a null result.
        decoded
    }.getOrNull()

    /** Keep only the most recently modified files; the oldest by mtime are deleted. */
    private fun pruneDiskCacheIfNeeded(dir: File) {
        // Every file in the directory is counted, whatever its version prefix. Deletion failures
        // are ignored.
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        if (files.size <= MAX_DISK_CACHE_FILES) return
        files.sortedBy { it.lastModified() }
            .take(files.size - MAX_DISK_CACHE_FILES)
            .forEach { runCatching { it.delete() } }
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Only the first 16 digest bytes are kept, giving a 32-character hex name.
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

}
