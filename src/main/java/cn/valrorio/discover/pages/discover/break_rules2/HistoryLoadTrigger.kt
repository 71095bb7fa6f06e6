/*
 * Receives index values from a flow and, when the conditions below hold, asks loadRules for more
 * records with reset set to false, passing along all its shared states.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.discover.services.BreakRulesHistoryRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the last visible index reaches the end of the loaded records.
private class HistoryLoadTrigger(
    private val records: MutableState<List<BreakRulesHistoryRecord>>,
    private val isLoading: MutableState<Boolean>,
    private val isLastPage: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val listState: LazyListState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The emptiness check matters because an empty list has lastIndex -1, which every index
        // would pass; e.g. with 20 records lastIndex is 19, so 19 or above triggers unless a load
        // is running or the last page is reached.
        if (records.value.isNotEmpty() &&
            value >= records.value.lastIndex &&
            !isLoading.value &&
            !isLastPage.value
        ) {
            loadRules(
                scope = scope,
                isLoading = isLoading,
                isLastPage = isLastPage,
                records = records,
                isRefreshing = isRefreshing,
                loadFailed = loadFailed,
                searchValue = search,
                listState = listState,
                reset = false,
            )
        }
    }
}
