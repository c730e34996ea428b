package com.brirevel.app

import androidx.compose.foundation.pager.PagerState

// 지정한 페이지로 애니메이션 스크롤
internal suspend fun PagerState.scrollToPageAnimated(index: Int) = animateScrollToPage(index)
