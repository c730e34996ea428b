/*
 * Product record returned by barcode lookups, defaulting to pantry food.
 */
package com.brirevel.app

data class BarcodeProduct(
    val barcode: String,
    val name: String,
    val category: Category = Category.FOOD,
    val storage: Storage = Storage.PANTRY,
    val subCategory: String = ""
)
