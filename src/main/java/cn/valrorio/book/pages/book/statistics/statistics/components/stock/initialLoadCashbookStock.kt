/*
 * Runs the stock panel's one-time first load. It picks a book id, hands it to the stock statistics
 * service, syncs the query parameters and loads the user's role on the IO dispatcher. It then
 * loads the first page in NORMAL mode and marks the panel as loaded. The `initialLoaded` flag
 * links repeated calls: once it is true, later calls return at once.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.bookStatisticsStockService
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun initialLoadCashbookStock(
    active: Boolean,
    cacheBookId: Long,
    initialLoaded: MutableState<Boolean>,
    param: MutableState<StockStatQueryParams>,
    memberRole: MutableState<String>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<StockStatCondition>,
    summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    // Skips the load when the panel is not active or has already loaded. Because the flag is set
    // only at the end, a call that throws partway leaves it false, so the next call runs the whole
    // sequence again.
    if (!active || initialLoaded.value) {
        return
    }
    // Fall back to the current book when no cached book id is set
    val bookId = if (cacheBookId > 0) cacheBookId else bookService.getBookId()
    // The service receives the chosen book id before the parameters are synced and before any page
    // is requested.
    bookStatisticsStockService.setCurrentBookId(bookId)
    syncParam(param)
    // The book lookup runs on `Dispatchers.IO`. The result is written to `memberRole` after
    // `withContext` returns to the caller's context.
    memberRole.value = withContext(Dispatchers.IO) { loadCashbookMemberRole(bookId) }
    cashbookStatisticsStockPanelLoadFirstPage(
        smoothList,
        loading,
        loadingMore,
        refreshing,
        pageNum,
        param,
        condition,
        summaryData,
        billList,
        lastPage,
        LoadMode.NORMAL
    )
    // Set only after the first page call returns, so an early return or an exception leaves a
    // retry possible.
    initialLoaded.value = true
}
