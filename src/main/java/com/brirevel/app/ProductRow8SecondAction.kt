package com.brirevel.app

/**
 * Each invoke calls onSelect with the product given at construction.
 */
class ProductRow8SecondAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}
