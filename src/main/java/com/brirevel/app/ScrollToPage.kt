/*
 * Animates the given pager to the page at index, suspending while it scrolls.
 */
package com.brirevel.app

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(pagerState:PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
