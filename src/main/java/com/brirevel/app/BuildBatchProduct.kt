/*
 * Turns one batch draft item into a Product: compresses each non-blank front or date photo through
 * model.photos and records its result in createdFiles, then fills a blank note from the subtitle
 * and a blank subCategory from a guess on the trimmed name.
 */
package com.brirevel.app

/** Builds the [Product] for one batch item: compresses any new photos and records created files. */
internal suspend fun buildProduct(
    item: BatchDraftItem,
    model: AppViewModel,
    currentUserId: String,
    createdFiles: MutableList<String>,
): Product {
    // A blank path skips compression and leaves the photo field empty, so nothing is added to
    // createdFiles.
    val front = if (item.frontPhoto.isNotBlank()) {
        model.photos.compress(item.frontPhoto).also(createdFiles::add)
    } else {
        ""
    }
    val date = if (item.datePhoto.isNotBlank()) {
        model.photos.compress(item.datePhoto).also(createdFiles::add)
    } else {
        ""
    }
    // The item's expiry must already be set, because the !! throws on null.
    return Product(
        name = item.name.trim(),
        category = item.category,
        storage = item.storage,
        expiry = item.expiry!!,
        dateKind = item.dateKind,
        quantity = item.quantity,
        note = item.note.ifBlank { item.subtitle }.trim(),
        frontPhoto = front,
        datePhoto = date,
        subCategory = item.subCategory.ifBlank { ProductSubCategories.guess(item.name.trim(), item.category) },
        ownerUserId = currentUserId,
        isChild = item.isChild,
    )
}
