/*
 * Receives the last visible row index from a flow and starts loading the next page once the list
 * is scrolled to its final row. The collector only decides when to call loadMore. All the state it
 * holds is passed straight through to that call, which does the paging work.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * 触底加载更多的 collector。承载 loadMore 调用所需的 state 引用及 scope/logger。
 */
internal class ListEndLoadMoreCollector(
    private val subjects: MutableState<List<PropertyDetailRow>>,
    private val pageInfo: MutableState<PropertyDetailPageInfo>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val userId: Long,
    private val logger: Logger,
    private val bsId: MutableLongState,
    private val queryParam: MutableState<PropertyDetailParam>,
    private val navTitle: MutableState<String>,
    private val routeData: MutableState<PropertyDetailRouteData>,
    private val dates: MutableState<List<String>>
) : FlowCollector<Int> {
    override suspend fun emit(lastVisibleIndex: Int) {
        // An empty list has no final row to reach, so nothing is loaded.
        if (subjects.value.isEmpty()) return
        // Example: with 20 rows, index 18 returns here; index 19 or higher continues.
        if (lastVisibleIndex < subjects.value.size - 1) return
        // Stops once the current page is marked as the last one.
        if (pageInfo.value.lastPage) return
        // Skipped while a load is in flight, so repeated emissions at the bottom cannot start
        // overlapping loads.
        if (isLoading.value) return
        loadMore(
            scope = scope,
            isLoading = isLoading,
            pageInfo = pageInfo,
            isRefreshing = isRefreshing,
            isLoadingMore = isLoadingMore,
            userId = userId,
            logger = logger,
            bsId = bsId,
            queryParam = queryParam,
            subjects = subjects,
            navTitle = navTitle,
            routeData = routeData,
            dates = dates
        )
    }
}
