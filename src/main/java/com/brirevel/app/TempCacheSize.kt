/*
 * Total byte length of the files returned by collectTempFiles.
 */
package com.brirevel.app

import android.content.Context

suspend fun tempCacheSize(context: Context): Long = collectTempFiles(context).sumOf { it.length() }
