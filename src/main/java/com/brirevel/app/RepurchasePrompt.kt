/*
 * Holds a product plus two flags: whether expired, whether deleted directly.
 */
package com.brirevel.app

data class RepurchasePrompt(val product: Product, val wasExpired: Boolean, val fromDirectDelete: Boolean)
