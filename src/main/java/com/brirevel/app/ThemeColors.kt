package com.brirevel.app

import androidx.compose.ui.graphics.Color

// The app's palette. The screens use both the lower-case and the capitalised names; the capitalised
// ones take other getter names, since the JVM would give both spellings the same getter.
val green = Color(0xFF1F8A4C)
val lime = Color(0xFFD9F2B4)
val canvas = Color(0xFFF5F7F2)
val ink = Color(0xFF1C2420)
val inkDark = Color(0xFF0E1411)
val muted = Color(0xFF6B776F)
val coral = Color(0xFFE4572E)
val line = Color(0xFFE1E7DF)

@get:JvmName("getGreenColour") val Green = green
@get:JvmName("getLimeColour") val Lime = lime
@get:JvmName("getCanvasColour") val Canvas = canvas
@get:JvmName("getInkColour") val Ink = ink
@get:JvmName("getMutedColour") val Muted = muted
@get:JvmName("getCoralColour") val Coral = coral
@get:JvmName("getLineColour") val Line = line
val InkMid = Color(0xFF3D4842)
val SignalBlue = Color(0xFF2F6FDE)
val AlertRed = Color(0xFFD32F2F)
val FreshGold = Color(0xFFF2B705)
