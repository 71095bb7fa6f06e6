/*
 * Has the block type of LaunchedEffect; each run suspends until the list has animated back to its
 * first item.
 */
package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

class ScrollToTopEffect(
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
