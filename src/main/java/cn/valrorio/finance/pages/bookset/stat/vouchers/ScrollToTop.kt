package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.lazy.LazyListState

// Helper: scroll lazy list to top
internal suspend fun scrollToTop(listState: LazyListState) {
    // Animates rather than jumps, so this suspends until the scroll finishes.
    listState.animateScrollToItem(0)
}
