package com.brirevel.app

/**
 * Holds a fixed product and hands it to onOpen on every invoke.
 */
class ProductRow8OpenAction(private val onOpen: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onOpen(product)
}
