/*
 * Animates the pager to index through a named argument, with the same call as scrollToPage.
 */
package com.brirevel.app

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPageAgain(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(
        page = index
    )
}
