/*
 * Runs when the history panel leaves composition. Unless the statistics page is exiting, it stores
 * the list's scroll position and a snapshot of the panel's state in two caches keyed by the book
 * id. In every case it then unsubscribes the panel from the show event.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.statisticsPageExitInProgress
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil

/**
 * Disposable effect：未在退出统计页时保存滚动位置与面板状态，并 off 事件。
 */
private class HistoryPanelDisposable(
    private val cacheBookId: Long,
    private val listState: LazyListState,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val showEventSubscriptionId: String,
    private val billList: MutableState<List<Bill>>,
    private val summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    private val condition: MutableState<HistoryCondition>,
    private val param: MutableState<HistoryQueryParams>,
    private val showMore: MutableState<Boolean>,
    private val lastPage: MutableState<Boolean>,
    private val memberRole: MutableState<String>,
    private val initialLoaded: MutableState<Boolean>,
    private val pageNum: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // While the whole page is exiting nothing is written, so any entries already cached for
        // this book stay as they were.
        if (!statisticsPageExitInProgress) {
            // Stored as (index of first visible item, pixel offset into it). For example, 12 to 40
            // means item 12 is scrolled 40 px past its top.
            historyListScrollCache[cacheBookId] =
                listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
            // Each holder's value is read at dispose time. smoothList is passed as the data source
            // object itself, not read from a State.
            historyPanelStateCache[cacheBookId] =
                HistoryPanelStateCache(
                    billList = billList.value,
                    summaryData = summaryData.value,
                    condition = condition.value,
                    param = param.value,
                    showMore = showMore.value,
                    lastPage = lastPage.value,
                    memberRole = memberRole.value,
                    initialLoaded = initialLoaded.value,
                    pageNum = pageNum.value,
                    smoothList = smoothList,
                )
        }
        // This runs whether or not state was saved, so the listener is removed even when the page
        // is exiting.
        EventUtil.off("statistics-history-show", showEventSubscriptionId)
    }
}
