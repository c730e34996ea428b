/*
 * Moves product photos between this device and the family media server: it uploads local front and
 * date photos as base64 JSON, lists pending media, downloads JPEG bytes into the app's photos
 * directory and points the stored product at the new file. Every network call builds a ServerApi
 * from the AiConnection config and returns quietly with nothing, 0, an empty list or null when its
 * checks fail. syncAllPendingMedia chains fetchPendingMedia and then downloadAndSavePhoto for each
 * item, under a mutex. Progress and inventory notices go to the main thread.
 */
package com.brirevel.app

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object FamilyMediaSync {

    /**
     * Only syncAllPendingMedia takes this lock, so overlapping calls to it run one after another
     * instead of interleaving downloads.
     */
    private val mediaSyncMutex = Mutex()

    /**
     * mkdirs runs on every call so the directory exists before downloadAndSavePhoto writes into
     * it. Its result is ignored because it returns false when the directory already exists.
     */
    fun getPhotosDir(context: Context): File =
        File(context.filesDir, "photos").also { it.mkdirs() }

    /**
     * Each slot goes in its own POST, and runCatching swallows an unreadable file or a failed
     * request, so the other slot is still tried. The caller is never told whether anything
     * succeeded.
     */
    suspend fun uploadProductPhotos(context: Context, product: Product) = withContext(Dispatchers.IO) {
        if (FamilySession.getFamily(context) == null) return@withContext
        if (AccountSession.profile(context) == null) return@withContext
        val config = AiConnection.read(context)
        if (!config.ready) return@withContext
        val serverApi = ServerApi(config)

        if (product.frontPhoto.isNotBlank()) {
            val file = File(product.frontPhoto)
            // Skips paths that are missing, are directories or are empty.
            if (file.isFile && file.length() > 0) {
                runCatching {
                    val bytes = file.readBytes()
                    // The whole file is read into memory. NO_WRAP keeps the base64 on one line, so
                    // the JSON string carries no line breaks.
                    val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                    val body = JSONObject()
                        .put("productId", product.id)
                        .put("slot", "frontPhoto")
                        .put("imageBase64", b64)
                    serverApi.request("/v1/family/media/upload", "POST", body)
                }
            }
        }
        if (product.datePhoto.isNotBlank()) {
            val file = File(product.datePhoto)
            if (file.isFile && file.length() > 0) {
                runCatching {
                    val bytes = file.readBytes()
                    val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                    val body = JSONObject()
                        .put("productId", product.id)
                        .put("slot", "datePhoto")
                        .put("imageBase64", b64)
                    serverApi.request("/v1/family/media/upload", "POST", body)
                }
            }
        }
    }

    /**
     * Counts products that had at least one local photo file, not confirmed uploads. With three
     * products (front only, none, both) it returns 2.
     */
    suspend fun uploadAllLocalPhotos(context: Context): Int = withContext(Dispatchers.IO) {
        if (FamilySession.getFamily(context) == null) return@withContext 0
        if (AccountSession.profile(context) == null) return@withContext 0
        val config = AiConnection.read(context)
        if (!config.ready) return@withContext 0

        var count = 0
        // use closes the repository before any network work begins.
        val products = Repository(context).use { it.all() }
        for (product in products) {
            // Only isFile is checked here. A product whose only photo is a zero-length file is
            // counted, though uploadProductPhotos sends nothing for it.
            val hasLocalFront = product.frontPhoto.isNotBlank() && File(product.frontPhoto).isFile
            val hasLocalDate = product.datePhoto.isNotBlank() && File(product.datePhoto).isFile
            if (!hasLocalFront && !hasLocalDate) continue
            uploadProductPhotos(context, product)
            count++
        }
        count
    }

    /**
     * A network failure also yields an empty list, so callers cannot tell "nothing pending" from
     * an error. Missing optional fields default to 0, "" and 0.
     */
    suspend fun fetchPendingMedia(context: Context): List<PendingMediaItem> =
        withContext(Dispatchers.IO) {
            if (FamilySession.getFamily(context) == null) return@withContext emptyList()
            if (AccountSession.profile(context) == null) return@withContext emptyList()
            val config = AiConnection.read(context)
            if (!config.ready) return@withContext emptyList()
            try {
                val serverApi = ServerApi(config)
                // A non-object reply fails the request, and one malformed entry fails the whole map.
                // Both fall through to an empty list.
                val result = serverApi.request("/v1/family/media/pending")
                val arr = result.optJSONArray("pending") ?: return@withContext emptyList()
                (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    PendingMediaItem(
                        obj.getString("productId"),
                        obj.getString("slot"),
                        obj.optLong("fileSize", 0L),
                        obj.optString("uploaderUserId", ""),
                        obj.optLong("createdAt", 0L)
                    )
                }
            } catch (e: Exception) {
                emptyList()
            }
        }

    /**
     * Returns the saved file, or null when the config is not ready, the reply is not JPEG, or any
     * step throws.
     */
    suspend fun downloadAndSavePhoto(
        context: Context,
        productId: String,
        slot: String
    ): File? = withContext(Dispatchers.IO) {
        val config = AiConnection.read(context)
        if (!config.ready) return@withContext null
        val serverApi = ServerApi(config)

        try {
            // Encoding keeps ids or slots that contain &, = or spaces from breaking the query
            // string.
            val safeProductId = URLEncoder.encode(productId, "UTF-8")
            val safeSlot = URLEncoder.encode(slot, "UTF-8")
            val downloadBytes = serverApi.downloadBytes(
                "/v1/family/media/download?productId=$safeProductId&slot=$safeSlot"
            )

            // Only accept JPEG data (FF D8 header)
            if (downloadBytes == null || downloadBytes.size < 4 ||
                downloadBytes[0] != 0xFF.toByte() || downloadBytes[1] != 0xD8.toByte()) {
                // A reply shorter than four bytes is rejected even if it starts with FF D8.
                return@withContext null
            }

            val photosDir = getPhotosDir(context)
            // A random name means each download makes a new file. This method does not delete the
            // file the product pointed to before.
            val photoFile = File(photosDir, "${UUID.randomUUID()}.jpg")
            photoFile.writeBytes(downloadBytes)

            // If no local product has this id, the file stays on disk unreferenced. An
            // unrecognised slot saves the product unchanged.
            Repository(context).use { repo ->
                val existingProduct = repo.all().find { it.id == productId }
                if (existingProduct != null) {
                    val updatedProduct = when (slot) {
                        "frontPhoto", "front" -> existingProduct.copy(frontPhoto = photoFile.absolutePath)
                        "datePhoto", "date" -> existingProduct.copy(datePhoto = photoFile.absolutePath)
                        else -> existingProduct
                    }
                    repo.save(updatedProduct)
                }
            }

            // The ack is sent only after the file is written and the product saved. If the ack
            // fails, the download still counts and the file is returned.
            runCatching {
                val ackBody = JSONObject().put("productId", productId).put("slot", slot)
                serverApi.request("/v1/family/media/ack", "POST", ackBody)
            }

            photoFile
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each slot whose path is blank or missing is tried under its full name and then its short
     * alias, as two separate requests. The listeners are notified even when nothing was
     * downloaded.
     */
    suspend fun downloadSingleProductMedia(context: Context, product: Product): Product =
        withContext(Dispatchers.IO) {
            var updated = product
            if (updated.frontPhoto.isBlank() || !File(updated.frontPhoto).exists()) {
                val frontFile = downloadAndSavePhoto(context, product.id, "frontPhoto")
                    ?: downloadAndSavePhoto(context, product.id, "front")
                if (frontFile != null) {
                    updated = updated.copy(frontPhoto = frontFile.absolutePath)
                }
            }
            if (updated.datePhoto.isBlank() || !File(updated.datePhoto).exists()) {
                val dateFile = downloadAndSavePhoto(context, product.id, "datePhoto")
                    ?: downloadAndSavePhoto(context, product.id, "date")
                if (dateFile != null) {
                    updated = updated.copy(datePhoto = dateFile.absolutePath)
                }
            }
            // Listener notification runs on the main thread.
            withContext(Dispatchers.Main) {
                FamilyRealtimeSync.notifyInventoryUpdated()
            }
            updated
        }

    /**
     * onProgress runs on the main thread before each download with a 1-based index, so three items
     * report (1,3), (2,3), (3,3). Returns how many files were saved.
     */
    suspend fun syncAllPendingMedia(
        context: Context,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> }
    ): Int = withContext(Dispatchers.IO) {
        mediaSyncMutex.withLock {
            var downloadCount = 0
            val pending = fetchPendingMedia(context)
            // An empty list returns 0 without notifying listeners.
            if (pending.isEmpty()) return@withLock downloadCount

            pending.forEachIndexed { index, item ->
                withContext(Dispatchers.Main) { onProgress(index + 1, pending.size) }
                val result = downloadAndSavePhoto(context, item.productId, item.slot)
                if (result != null) downloadCount++
            }

            // Listeners are notified only when at least one photo was saved.
            if (downloadCount > 0) {
                withContext(Dispatchers.Main) {
                    FamilyRealtimeSync.notifyInventoryUpdated()
                }
            }
            downloadCount
        }
    }
}
