package com.brirevel.app

/**
 * Holds a fixed product and hands it to onSelect on every invoke.
 */
class ProductRow4SecondAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}
