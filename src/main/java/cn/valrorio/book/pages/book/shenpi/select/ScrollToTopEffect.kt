/*
 * Animates the list back to its first item, suspending until the scroll finishes, so it has to run
 * inside a coroutine.
 */
package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/** 列表滚动到顶部。 */
internal class ScrollToTopEffect(
    private val listState: LazyListState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
