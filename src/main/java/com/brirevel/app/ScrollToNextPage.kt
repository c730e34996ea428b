/*
 * Animates the pager one page forward from its current page, suspending the calling coroutine.
 */
package com.brirevel.app

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pagerState:PagerState) {
    val currentPage = pagerState.currentPage
    pagerState.animateScrollToPage(currentPage + 1)
}
