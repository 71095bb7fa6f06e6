package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.book.services.bookAllBillService
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val ALL_SMOOTH_PAGE_SIZE = 20

private suspend fun loadFirstPage(
    source: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    appendingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    queryParamsState: MutableState<AllQueryParams>,
    conditionState: MutableState<AllCondition>,
    summaryState: MutableState<StatStatisticsSummaryData>,
    billsState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    mode: LoadMode
) {
    // Only one load runs at a time. A skipped refresh still clears its indicator so the
    // pull-to-refresh spinner does not stay on.
    if (isLoading(loadingState) || isAppending(appendingState)) {
        if (mode == LoadMode.REFRESH) {
            setRefreshing(refreshingState, false)
        }
        return
    }
    setLoading(loadingState, true)
    setRefreshing(refreshingState, mode == LoadMode.REFRESH)
    if (mode == LoadMode.DIALOG) {
        Uni.showLoading()
    }
    try {
        source.beginFirstPage()
        // The request below reads the page number from this state, so it must be reset to 1 first.
        setPageNum(pageNumState, 1)
        val effectiveRequest = editParams(queryParamsState) { it.pageIndex = 1 }
        val result = withContext(Dispatchers.IO) {
            bookAllBillService.getAllList(
                page = currentPageNum(pageNumState),
                size = ALL_SMOOTH_PAGE_SIZE
            )
        }
        setCondition(conditionState, result.condition)
        setSummary(summaryState, result.data.toSummaryData())
        setBills(billsState, applyBillSelectedState(queryParamsState, result.list, effectiveRequest))
        // Total is never below the rows held. A page shorter than the page size counts as last
        // even if the server says otherwise, e.g. 12 rows with size 20. A non-positive server page
        // size falls back to 20.
        source.initialize(
            page = SmoothPagedListPage(
                items = currentBills(billsState),
                total = result.total.coerceAtLeast(currentBills(billsState).size),
                totalPage = result.totalPage,
                pageSize = result.pageSize.takeIf { it > 0 } ?: ALL_SMOOTH_PAGE_SIZE,
                lastPage = result.lastPage || currentBills(billsState).size < ALL_SMOOTH_PAGE_SIZE,
            )
        )
        setLastPage(lastPageState, result.lastPage)
        syncParam(queryParamsState)
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
    } catch (e: Exception) {
        // On failure the list and the source cache are emptied, so no stale rows stay on screen.
        setBills(billsState, emptyList())
        source.restoreCached(emptyList())
        setSummary(summaryState, StatStatisticsSummaryData())
        setLastPage(lastPageState, false)
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
    } finally {
        // Runs on success and failure alike, so no loading, refreshing or appending flag is left
        // set.
        setLoading(loadingState, false)
        setRefreshing(refreshingState, false)
        setAppending(appendingState, false)
    }
}

private suspend fun requestSmoothPage(
    queryParamsState: MutableState<AllQueryParams>,
    targetPage: Int
): SmoothPagedListPage<Bill> {
    val result = withContext(Dispatchers.IO) {
        bookAllBillService.getAllList(
            page = targetPage,
            size = ALL_SMOOTH_PAGE_SIZE
        )
    }
    val list = applyBillSelectedState(queryParamsState, result.list)
    // Total is raised to at least the rows covered so far: page 3 with 5 rows gives at least 2 *
    // 20 + 5 = 45.
    return SmoothPagedListPage(
        items = list,
        total = result.total.coerceAtLeast((targetPage - 1) * ALL_SMOOTH_PAGE_SIZE + list.size),
        totalPage = result.totalPage,
        pageSize = result.pageSize.takeIf { it > 0 } ?: ALL_SMOOTH_PAGE_SIZE,
        lastPage = result.lastPage || list.size < ALL_SMOOTH_PAGE_SIZE,
    )
}

private fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<Bill>,
    billsState: MutableState<List<Bill>>,
    pageNumState: MutableIntState,
    lastPageState: MutableState<Boolean>,
    requestedPage: Int,
    page: SmoothPagedListPage<Bill>
) {
    setBills(billsState, source.loadedItems())
    // maxOf keeps the page number from moving back when an earlier page finishes after a later
    // one.
    setPageNum(pageNumState, maxOf(currentPageNum(pageNumState), requestedPage))
    setLastPage(lastPageState, page.lastPage)
}
