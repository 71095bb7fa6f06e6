package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.lazy.LazyListState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Failures from the animated scroll are swallowed so callers never see them, including a scroll
 * interrupted by another one; cancellation of the calling coroutine is rethrown.
 */
internal suspend fun scrollToTop(listState: LazyListState) {
    runCatching { listState.animateScrollToItem(0) }.onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
}
