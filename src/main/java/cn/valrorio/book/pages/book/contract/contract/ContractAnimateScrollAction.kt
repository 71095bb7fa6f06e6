/*
 * Suspends while animating the held lazy list back to its first item, index 0.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.foundation.lazy.LazyListState

private class ContractAnimateScrollAction(
    private val pageListState: LazyListState,
) {
    suspend fun invoke() {
        pageListState.animateScrollToItem(0)
    }
}
