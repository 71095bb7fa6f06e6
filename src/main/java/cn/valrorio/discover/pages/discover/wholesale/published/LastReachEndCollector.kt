/*
 * Watches pairs of total item count and last visible index, and starts loading the next page once
 * the end of the list is reached. The load runs in a coroutine launched on the given scope. It
 * shares all page, list and loading state with loadData in "load" mode.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class LastReachEndCollector(
    private val scope: CoroutineScope,
    private val list: MutableState<List<PublishedCarRow>>,
    private val isLastPage: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val lastReachEndIndex: MutableIntState,
    private val param: MutableState<PublishedParam>,
    private val isRefreshing: MutableState<Boolean>,
    private val pendingReloadParam: MutableState<PublishedParam?>,
    private val condition: MutableState<PublishedCondition>,
    private val listState: LazyListState
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val totalCount = value.first
        val lastVisibleIndex = value.second
        // For (20, 19) the end is reached, since 19 >= 19. An empty list, a zero count, the last
        // page, any running load, or an index equal to the one recorded by the previous trigger
        // each skip the load.
        if (list.value.isNotEmpty() && totalCount > 0 &&
            lastVisibleIndex >= totalCount - 1 &&
            !isLastPage.value &&
            !isLoading.value &&
            !loadingMore.value &&
            lastReachEndIndex.intValue != lastVisibleIndex
        ) {
            // The index is recorded before launching because the launched work may not have
            // started yet, so a repeated emission of the same index cannot start a second load.
            lastReachEndIndex.intValue = lastVisibleIndex
            scope.launch {
                // Read inside the coroutine, so the request uses the parameters that are current
                // when it runs.
                val currentParam = param.value
                loadData(
                    param = param,
                    loadingMore = loadingMore,
                    isLoading = isLoading,
                    isRefreshing = isRefreshing,
                    isLastPage = isLastPage,
                    pendingReloadParam = pendingReloadParam,
                    lastReachEndIndex = lastReachEndIndex,
                    list = list,
                    condition = condition,
                    scope = scope,
                    listState = listState,
                    mode = "load",
                    requestParam = currentParam
                )
            }
        }
    }
}
