package com.brirevel.app

/**
 * Binds one product, so each invoke passes that same product to onSelect.
 */
class ProductRow4FirstAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}
