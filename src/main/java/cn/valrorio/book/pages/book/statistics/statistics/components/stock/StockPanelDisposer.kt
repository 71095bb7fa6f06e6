/*
 * On disposal, stores the stock panel's scroll position and a snapshot of its list, summary,
 * filters, paging and role into two caches keyed by cacheBookId. This is skipped while
 * statisticsPageExitInProgress is set, but the event subscription is removed in every case.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.statisticsPageExitInProgress
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil

/**
 * Returned from a Compose DisposableEffect, so dispose runs when that effect leaves composition or
 * restarts.
 */
internal class StockPanelDisposer(private val cacheBookId: Long, private val listState: LazyListState, private val smoothList: SmoothPagedListDataSource<Bill>, private val showEventSubscriptionId: String, private val billList: MutableState<List<Bill>>, private val summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, private val condition: MutableState<StockStatCondition>, private val param: MutableState<StockStatQueryParams>, private val showMore: MutableState<Boolean>, private val lastPage: MutableState<Boolean>, private val memberRole: MutableState<String?>, private val initialLoaded: MutableState<Boolean>, private val pageNum: MutableIntState) : DisposableEffectResult {
    override fun dispose() {
        if (!statisticsPageExitInProgress) {

            // Index plus pixel offset of the first visible item. For example, 12 to 40 means item
            // 12 is scrolled 40 px past its top.
            val scrollPosition = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
            stockListScrollCache[cacheBookId] = scrollPosition

            // Current values are read at disposal time. The smoothList object itself is stored,
            // and a null memberRole falls back to "成员".
            stockPanelStateCache[cacheBookId] = StockPanelStateCache(
                billList = billList.value,
                summaryData = summaryData.value,
                condition = condition.value,
                param = param.value,
                showMore = showMore.value,
                lastPage = lastPage.value,
                memberRole = memberRole.value ?: "成员",
                initialLoaded = initialLoaded.value,
                pageNum = pageNum.intValue,
                smoothList = smoothList
            )
        }
        // Outside the if, so the statistics-stock-show listener for this subscription id is
        // removed even when nothing is cached.
        EventUtil.off("statistics-stock-show", showEventSubscriptionId)
    }
}
