/*
 * Collects a flow of list indices and asks loadNotepads for another page when an index reaches the
 * last item. It passes along the shared list, loading, refresh, search, paging and retry state.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the last visible index reaches the end of the list.
internal class NotepadPagingCollector(
    private val dataList: MutableState<List<NotepadUiItem>>,
    private val isLoading: MutableState<Boolean>,
    private val isLastPage: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val listState: LazyListState,
    private val pageIndex: MutableIntState,
    private val retryIndex: MutableIntState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items, lastIndex is 19, so emitted values of 19 or higher pass; an empty list
        // never triggers a load.
        if (dataList.value.isNotEmpty() && value >= dataList.value.lastIndex) {
            // Skips while a load is marked running or the last page is marked reached, so repeated
            // emissions near the end do not each start a load.
            if (!isLoading.value && !isLastPage.value) {
                loadNotepads(
                    scope, isLoading, isLastPage, dataList, isRefreshing, search, listState, pageIndex, retryIndex,
                    false
                )
            }
        }
    }
}
