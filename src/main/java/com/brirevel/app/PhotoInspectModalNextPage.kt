/*
 * Animates the pager to the page after its current one.
 */
package com.brirevel.app

import androidx.compose.foundation.pager.PagerState

internal suspend fun inspectScrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
