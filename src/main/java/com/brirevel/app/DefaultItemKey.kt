/*
 * Defines a private lambda that ignores its argument and always returns null.
 */
package com.brirevel.app

private val DefaultItemKey = { _: Any? -> null }
