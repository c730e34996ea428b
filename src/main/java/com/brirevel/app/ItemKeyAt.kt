/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.brirevel.app

private fun itemKeyAt(itemKey: (Any) -> Any?, items: List<Any>): (Int) -> Any? = { index -> itemKey(items[index]) }
