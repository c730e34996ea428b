/*
 * Sums file lengths under filesDir/photos, including subfolders, and returns the total in
 * megabytes.
 */
package com.brirevel.app

import android.content.Context

import java.io.File

suspend fun photosSizeMb(context: Context): Double {
    val dir = File(context.filesDir, "photos")
    val bytes = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    return bytes / (1024.0 * 1024.0)
}
