/*
 * Click action for a section entry: it marks index as active at once, then scrolls the right-hand
 * list to the item at that same index.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SelectAndScrollAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val activeIndex: MutableIntState,
    private val rightListState: LazyListState
) : () -> Unit {
    override fun invoke() {
        setActiveIndex(activeIndex, index)
        // animateScrollToItem suspends, so it runs in a coroutine launched in scope, and the
        // active index updates without waiting for it.
        scope.launch { rightListState.animateScrollToItem(index) }
    }
}
