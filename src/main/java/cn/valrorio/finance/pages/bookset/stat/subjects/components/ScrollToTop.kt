package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.lazy.LazyListState

/**
 * Failures from the animated scroll are swallowed, including cancellation, so callers never see
 * them.
 */
internal suspend fun scrollToTop(listState: LazyListState) {
    runCatching { listState.animateScrollToItem(0) }
}
