package com.brirevel.app

// An entry in the pantry list: either a single product or a group of stacked products.
sealed class PantryItem {
    data class Single(val product: Product) : PantryItem()
    /**
     * The product list, distinctDateCount and earliestProduct are stored separately, so whoever
     * builds this must keep them consistent.
     */
    data class Stacked(
        val groupKey: String,
        val displayName: String,
        val category: Category,
        val products: List<Product>,
        val distinctDateCount: Int,
        val earliestProduct: Product
    ) : PantryItem()
}
