package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.book.services.bookHistoryBillService
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cashbookStatisticsHistoryPanelLoadFirstPage(
    smoothSource: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadMoreGuard: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    queryParams: MutableState<HistoryQueryParams>,
    filterCondition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    historyList: MutableState<List<Bill>>,
    noMore: MutableState<Boolean>,
    mode: LoadMode
) {
    // Skip while another load is still running
    if (cashbookStatisticsHistoryPanelLambda29(loading) || cashbookStatisticsHistoryPanelLambda35(loadMoreGuard)) {
        // A skipped refresh must still clear refreshing, since the finally block below is never
        // reached.
        if (mode == LoadMode.REFRESH) {
            cashbookStatisticsHistoryPanelLambda33(refreshing, false)
        }
        return
    }
    cashbookStatisticsHistoryPanelLambda30(loading, true)
    cashbookStatisticsHistoryPanelLambda33(refreshing, mode == LoadMode.REFRESH)
    if (mode == LoadMode.DIALOG) {
        Uni.showLoading()
    }
    try {
        smoothSource.beginFirstPage()
        cashbookStatisticsHistoryPanelLambda48(pageNum, 1)
        val requestParams = cashbookStatisticsHistoryPanelEditParams(queryParams) { it.pageIndex = 1 }
        val data = withContext(Dispatchers.IO) {
            bookHistoryBillService.getHistoryList(
                cashbookStatisticsHistoryPanelLambda47(pageNum),
                20
            )
        }
        cashbookStatisticsHistoryPanelLambda21(filterCondition, data.condition)
        cashbookStatisticsHistoryPanelLambda18(summaryData, data.data.toHistorySummaryData())
        cashbookStatisticsHistoryPanelLambda15(
            historyList,
            cashbookStatisticsHistoryPanelApplyBillSelectedState(
                queryParams,
                data.list,
                requestParams
            )
        )
        val displayItems = cashbookStatisticsHistoryPanelLambda14(historyList)
        // The total never drops below the rows already loaded, even when the server reports fewer.
        val totalCount = data.total.coerceAtLeast(cashbookStatisticsHistoryPanelLambda14(historyList).size)
        // A pageSize of zero or less from the server falls back to the 20 requested.
        val pageSize = if (data.pageSize > 0) data.pageSize else 20
        // A page shorter than the 20 requested counts as the last, even if the server flag says
        // otherwise.
        val lastPage = data.lastPage || cashbookStatisticsHistoryPanelLambda14(historyList).size < 20
        smoothSource.initialize(
            SmoothPagedListPage(
                items = displayItems,
                total = totalCount,
                totalPage = data.totalPage,
                pageSize = pageSize,
                lastPage = lastPage
            )
        )
        cashbookStatisticsHistoryPanelLambda39(noMore, data.lastPage)
        cashbookStatisticsHistoryPanelSyncParam(queryParams)
        // Paired with showLoading above; each exit path hides it only in DIALOG mode.
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
    } catch (e: Exception) {
        // On failure the list, cached pages and summary are reset to empty rather than left from
        // the previous query.
        cashbookStatisticsHistoryPanelLambda15(historyList, emptyList())
        smoothSource.restoreCached(emptyList())
        cashbookStatisticsHistoryPanelLambda18(summaryData, ComponentsStatStatisticsSummaryData())
        cashbookStatisticsHistoryPanelLambda39(noMore, false)
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
    } finally {
        // Runs on success and failure alike, so a failed request cannot leave later loads blocked.
        cashbookStatisticsHistoryPanelLambda30(loading, false)
        cashbookStatisticsHistoryPanelLambda33(refreshing, false)
        cashbookStatisticsHistoryPanelLambda36(loadMoreGuard, false)
    }
}
/**
 * Fetches a later page of 20 with selection state applied and derives paging totals like the
 * first-page load.
 */
internal suspend fun cashbookStatisticsHistoryPanelRequestSmoothPage(queryParams: MutableState<HistoryQueryParams>, page: Int): SmoothPagedListPage<Bill> {
    val data = withContext(Dispatchers.IO) {
        bookHistoryBillService.getHistoryList(
            page,
            20
        )
    }
    val billList = cashbookStatisticsHistoryPanelApplyBillSelectedState(queryParams, data.list)
    // Rows shown through this page, assuming every earlier page held a full 20; page 3 with 7
    // bills gives 2 * 20 + 7 = 47.
    val displayedTotal = (page - 1) * 20 + billList.size
    val totalCount = data.total.coerceAtLeast(displayedTotal)
    val pageSize = if (data.pageSize > 0) data.pageSize else 20
    val lastPage = data.lastPage || billList.size < 20
    return SmoothPagedListPage(
        items = billList,
        total = totalCount,
        totalPage = data.totalPage,
        pageSize = pageSize,
        lastPage = lastPage
    )
}
