/*
 * Collects triples of last visible index, total item count and an auto-load flag, and calls
 * loadMore with the shared page state when the list has content and is near its end.
 */
package cn.valrorio.book.pages.book.recycle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class AutoLoadMoreCollector(
    private val allowAutoLoadMore: MutableState<Boolean>,
    private val recycles: MutableState<List<RecycleItemData>>,
    private val showLoading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val sourceRecycles: MutableState<List<RecycleItemData>>,
    private val currentPage: MutableIntState,
    private val searchText: MutableState<String>,
    private val selectVal: MutableState<String>
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val last = value.first
        var totalItemsCount = value.second
        val autoLoadEnabled = value.third
        // The flag can only switch auto-load on here; a false value never clears an earlier true.
        if (autoLoadEnabled) {
            allowAutoLoadMore.value = true
        }
        // 有内容 + 滑动到底部 + 允许自动加载
        if (recycles.value
                .isNotEmpty() && totalItemsCount > 0 && last >= totalItemsCount - 2 && allowAutoLoadMore.value
        ) {
            // With 20 items the threshold is index 18, so reaching either of the last two rows
            // triggers a load; an empty list or a zero count never does.
            loadMore(
                showLoading,
                refreshing,
                loadingMore,
                noMore,
                sourceRecycles,
                currentPage,
                searchText,
                selectVal,
                recycles
            )
        }
    }

}
