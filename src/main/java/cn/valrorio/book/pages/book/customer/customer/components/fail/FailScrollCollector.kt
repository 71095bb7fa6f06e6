/*
 * Collects scroll updates as triples of index, count and offset. Each emission may record the
 * list's first visible position, and it passes the total count to the page state's scroll
 * handling.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

import kotlinx.coroutines.flow.FlowCollector

class FailScrollCollector(
    private val listUiState: CustomerListUiState,
    private val listState: LazyListState,
    private val selected: Boolean,
    private val pageState: FailPageState,
    private val isShowGoTopState: MutableState<Boolean>,
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val (lastIndex, totalCount, lastOffset) = value
        // While the position is protected, the stored index and offset are left as they are.
        // handleScroll still runs on every emission.
        if (!listUiState.isScrollPositionProtected) {
            listUiState.updateScrollPosition(
                index = listState.firstVisibleItemIndex,
                offset = listState.firstVisibleItemScrollOffset
            )
        }
        pageState.handleScroll(
            selected = selected,
            isShowGoTopState = isShowGoTopState,
            totalCount = totalCount
        )
    }
}
