/*
 * Scrolls the tab list to the target index with animation and jumps there instantly if the
 * animated scroll throws.
 */
package cn.valrorio.shop.pages.shop.prize.prize

import androidx.compose.foundation.lazy.LazyListState

import java.util.concurrent.CancellationException

private class ScrollToTabItem(
    private val tabListState: LazyListState,
    private val targetIndex: Int,
) {
    suspend operator fun invoke() {
        try {
            tabListState.animateScrollToItem(targetIndex)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine stops the scroll instead of triggering the
            // instant jump.
            throw e
        } catch (_: Exception) {
            // Fall back to an instant jump if the animated scroll fails
            tabListState.scrollToItem(targetIndex)
        }
    }
}
