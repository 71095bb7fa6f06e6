/*
 * Decides from the last visible index and the total count whether to fetch the next page, then
 * calls the shared loadData with its last flag set to false.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal class RecordsLoadMoreCheck(
    private val list: MutableState<List<AskoffRecordItem>>,
    private val isLoading: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val logger: Logger,
    private val errIndex: MutableIntState,
    private val isRefreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val initialized: MutableState<Boolean>,
) {
    // Loads the next page once the last visible item is within two of the end.
    suspend operator fun invoke(layout: Pair<Int, Int>) {
        val lastVisible = layout.first
        val totalCount = layout.second
        // An empty list or a zero count means there is nothing to page from yet.
        if (list.value.isEmpty() || totalCount <= 0) return
        // Example: with a total of 20, index 17 returns here, while 18 or 19 goes on to load.
        if (lastVisible < totalCount - 2) return
        // Skips while a load is in flight or once noMore is set.
        if (isLoading.value || noMore.value) return
        loadData(logger, isLoading, noMore, list, errIndex, isRefreshing, loadingMore, initialized, false)
    }
}
