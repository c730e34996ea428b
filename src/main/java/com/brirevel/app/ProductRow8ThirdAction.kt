package com.brirevel.app

/**
 * Binds one product, so each invoke passes that same product to onSelect.
 */
class ProductRow8ThirdAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}
