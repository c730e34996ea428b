/*
 * Uploads the product's photos, catching and discarding any thrown failure.
 */
package com.brirevel.app

private suspend fun uploadPhotos(model: AppViewModel, product: Product) {
    runCatching {
        FamilyMediaSync.uploadProductPhotos(model.getApplication(), product)
    }
}
