/*
 * Animates the pager straight to the zero-based page index idx.
 */
package com.brirevel.app

import androidx.compose.foundation.pager.PagerState

internal suspend fun inspectScrollToPage(pagerState: PagerState, idx: Int) {
    pagerState.animateScrollToPage(idx)
}
