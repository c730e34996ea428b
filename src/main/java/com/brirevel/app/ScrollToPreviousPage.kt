/*
 * Animates the pager one page back from its current page, suspending the calling coroutine until
 * done.
 */
package com.brirevel.app

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pagerState:PagerState) {
    val currentPage = pagerState.currentPage
    pagerState.animateScrollToPage(currentPage - 1)
}
