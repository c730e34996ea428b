package com.brirevel.app

import android.app.Application
import kotlinx.coroutines.CancellationException

internal suspend fun uploadSavedProductPhotos(savedProducts: List<Product>, app: Application) {
    savedProducts.forEach { p ->
        if (p.frontPhoto.isBlank() && p.datePhoto.isBlank()) return@forEach
        // Upload failures are swallowed so one product's failure doesn't stop the rest; a
        // cancellation still stops the loop.
        runCatching { FamilyMediaSync.uploadProductPhotos(app, p) }.onFailure { if (it is CancellationException) throw it }
    }
}
