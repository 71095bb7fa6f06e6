/*
 * Watches the list's scroll state and feeds every change to FailScrollCollector. A snapshot flow
 * packs the last visible index, total item count and an estimated scroll offset into a triple. A
 * collector built from the same list state, selection flag, page state and go-top flag then
 * receives each new triple.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import kotlinx.coroutines.CoroutineScope

internal class FailScrollInfoCollector(
    private val listState: LazyListState,
    private val listUiState: CustomerListUiState,
    private val selected: Boolean,
    private val pageState: FailPageState,
    private val isShowGoTopDelegate: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // snapshotFlow re-runs this block when state it reads changes and emits only values that
        // differ from the previous one.
        snapshotFlow {
            // 用 Triple 同时输出“最后可见 index + 总条数 + scrollY”
            val layout = listState.layoutInfo
            // Falls back to 0 when no item is laid out, such as for an empty list.
            val lastVisibleIndex = layout.visibleItemsInfo.lastOrNull()?.index ?: 0
            val totalCount = layout.totalItemsCount
            // Example: first visible index 3 with offset 20 gives 3 * 90 + 20 = 290.
            val scrollY =
                listState.firstVisibleItemIndex * 90 + listState.firstVisibleItemScrollOffset

            Triple(lastVisibleIndex, totalCount, scrollY)
        }.collect(
            FailScrollCollector(
                listUiState,
                listState,
                selected,
                pageState,
                isShowGoTopDelegate
            )
        )
    }
}
