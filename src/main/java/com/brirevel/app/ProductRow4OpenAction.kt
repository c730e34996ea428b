package com.brirevel.app

/**
 * Binds one product, so each invoke passes that same product to onOpen.
 */
class ProductRow4OpenAction(private val onOpen: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onOpen(product)
}
