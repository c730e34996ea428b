package com.brirevel.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * True on wide windows (tablets, unfolded foldables, landscape): 840dp and wider, Material's
 * "expanded" width class. Re-read on every configuration change.
 */
@Composable
fun rememberIsExpandedScreen(): Boolean = LocalConfiguration.current.screenWidthDp >= 840

/**
 * True on very narrow windows such as a foldable's cover screen: narrower than 360dp.
 */
@Composable
fun rememberIsCompactCover(): Boolean = LocalConfiguration.current.screenWidthDp < 360
