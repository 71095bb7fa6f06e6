/*
 * Drives paged loading while the list scrolls. It is called with the last visible index and reads
 * the current item count from the list state. It starts selectChuruLoadMore only near the end of
 * the list, when no load is running and the condition is not on its last page. All the shared
 * screen state it holds is forwarded to selectChuruLoadMore unchanged.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SelectChuruScrollLoader(
    private val listState: LazyListState,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val condition: MutableState<SelectChuruCondition>,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val list: MutableState<List<SelectChuruListItem>>,
    private val param: MutableState<SelectChuruParam>,
    private val isManager: MutableState<Boolean>,
    private val startButtonText: MutableState<String>,
    private val endButtonText: MutableState<String>,
    private val allSelected: MutableState<Boolean>,
    private val retryCount: MutableState<Int>,
) {
    // Requests the next page once the given index is within three items of the end of the list.
    operator fun invoke(lastDisplayableIndex: Int) {
        val totalItems = listState.layoutInfo.totalItemsCount
        // With zero items the threshold would be -3, so every index would pass. This early return
        // prevents that.
        if (totalItems <= 0) return
        // With 20 items, indexes 17 and above qualify. The loading and loadingMore checks stop a
        // second request while one is running. A condition whose isLastPage() is true blocks the
        // call.
        if (
            lastDisplayableIndex >= totalItems - 3 &&
            !isLoading(loading) &&
            !isLoadingMore(loadingMore) &&
            !currentCondition(condition).isLastPage()
        ) {
            selectChuruLoadMore(
                scope = scope,
                refreshing = refreshing,
                loadingMore = loadingMore,
                condition = condition,
                list = list,
                loading = loading,
                param = param,
                isManager = isManager,
                startButtonText = startButtonText,
                endButtonText = endButtonText,
                allSelected = allSelected,
                retryCount = retryCount,
            )
        }
    }
}
