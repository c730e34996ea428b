package com.brirevel.app

import android.content.Context
import java.io.File

/**
 * The temporary files the app may drop at any time: everything under cacheDir (upload copies
 * made for analysis, smart thumbnails). Saved photos and drafts under filesDir are not included.
 */
fun collectTempFiles(context: Context): List<File> =
    context.cacheDir.walkTopDown().filter { it.isFile }.toList()
