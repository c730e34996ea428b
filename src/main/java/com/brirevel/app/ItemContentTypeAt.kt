/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.brirevel.app

private fun itemContentTypeAt(itemContentType: (Any) -> Any?, items: List<Any>): (Int) -> Any? = { index -> itemContentType(items[index]) }
