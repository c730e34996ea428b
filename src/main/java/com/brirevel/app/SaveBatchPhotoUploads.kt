package com.brirevel.app

import android.app.Application

internal suspend fun uploadSavedProductPhotos(savedProducts: List<Product>, app: Application) {
    savedProducts.forEach { p ->
        if (p.frontPhoto.isBlank() && p.datePhoto.isBlank()) return@forEach
        // Upload failures are swallowed so one product's failure doesn't stop the rest.
        runCatching { FamilyMediaSync.uploadProductPhotos(app, p) }
    }
}
