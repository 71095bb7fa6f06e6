/*
 * Decides from a (first, total) pair whether to fetch the next page, and when it does, calls
 * loadData with reset false so the results add to the shared list instead of replacing it.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

/**
 * 滚动到底部时触发 loadMore。
 * 列表非空、未在加载且还有更多数据，并且位置距末端 2 条以内时触发加载。
 */
internal class LoadMoreCheck(
    private val list: MutableState<List<AskoffRecordItem>>,
    private val isLoading: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val logger: Logger,
    private val errIndex: MutableIntState,
    private val isRefreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val targetId: Long,
    private val getWaiting: Boolean,
    private val initialized: MutableState<Boolean>,
) {
    suspend operator fun invoke(pair: Pair<Int, Int>) {
        val (first, total) = pair
        // Example: with total 20, a first of 18 or more triggers a load and a first of 17 does
        // not. An empty list, a total of 0, a load already running or noMore each block the call,
        // which keeps a second load from starting.
        if (list.value.isNotEmpty() && total > 0 && first >= total - 2 && !isLoading.value && !noMore.value) {
            loadData(
                logger = logger,
                isLoading = isLoading,
                noMore = noMore,
                list = list,
                errIndex = errIndex,
                isRefreshing = isRefreshing,
                loadingMore = loadingMore,
                targetId = targetId,
                getWaiting = getWaiting,
                initialized = initialized,
                reset = false,
            )
        }
    }
}
