/*
 * Measures the photos folder the same way photosSizeMb does, then writes the megabyte total into
 * the Compose state on the main dispatcher.
 */
package com.brirevel.app

import android.content.Context

import androidx.compose.runtime.MutableDoubleState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshPhotosSize(context: Context, size: MutableDoubleState) {
    val dir = File(context.filesDir, "photos")
    val total = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    val mb = total / (1024.0 * 1024.0)
    // Only the state write switches to Main.
    withContext(Dispatchers.Main) {
        size.doubleValue = mb
    }
}
