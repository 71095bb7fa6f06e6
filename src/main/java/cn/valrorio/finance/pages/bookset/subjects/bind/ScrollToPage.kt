/*
 * Wraps an animated pager scroll to a fixed page as a suspending block that a coroutine launch can
 * run.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

private class ScrollToPage(
    private val pagerState: PagerState,
    private val index:Int
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the animation ends; cancelling the coroutine stops it.
        pagerState.animateScrollToPage(index)
    }
}
