/*
 * Each class binds one product to one callback and is itself an argument-less function, so it can
 * be handed to any control that takes a () -> Unit click handler. All eight work the same way:
 * invoke passes the stored product to the stored callback and returns whatever that callback
 * returns.
 */
package com.brirevel.app

/**
 * Nothing is kept between calls; each invoke calls onOpen again with the same product.
 */
class ProductOpenAction(private val onOpen: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onOpen(product)
}

class ProductConsumeAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}

class ProductDiscardAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}

class ProductDeleteAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}

class ProductRow8OpenAction(private val onOpen: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onOpen(product)
}

class ProductRow8FirstAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}

class ProductRow8SecondAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}

class ProductRow8ThirdAction(private val onSelect: (Product) -> Unit, private val product: Product) : () -> Unit {
    override fun invoke() = onSelect(product)
}
