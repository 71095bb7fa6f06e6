package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFirstPage(
    dataSource: SmoothPagedListDataSource<Bill>,
    isLoadingState: MutableState<Boolean>,
    isPendingState: MutableState<Boolean>,
    isRefreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    queryParamState: MutableState<SoldStatQueryParams>,
    conditionState: MutableState<SoldStatCondition>,
    summaryState: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billsState: MutableState<List<Bill>>,
    isLastPageState: MutableState<Boolean>,
    mode: LoadMode
) {
    // A load already in flight wins; a refresh request still clears its indicator so it does not
    // stay spinning.
    if (isLoading(isLoadingState) || isPending(isPendingState)) {
        if (mode == LoadMode.REFRESH) setRefreshing(isRefreshingState, false)
        return
    }
    setLoading(isLoadingState, true)
    setRefreshing(isRefreshingState, mode == LoadMode.REFRESH)
    if (mode == LoadMode.DIALOG) Uni.showLoading()
    try {
        dataSource.beginFirstPage()
        // Reset before the request, because the request reads the page number from this state.
        setPageNum(pageNumState, 1)
        val params = editParams(queryParamState) { it.pageIndex = 1 }
        val res = withContext(Dispatchers.IO) {
            bookStatisticsSoldService.getSoldStatList(readPageNum(pageNumState), 20)
        }
        setCondition(conditionState, res.condition)
        setSummary(summaryState, res.data.toSummaryData())
        val pageList = applyBillSelectedState(queryParamState, res.list, params)
        setBills(billsState, pageList)
        val currentItems = readBills(billsState)
        // Never report fewer items than were received, e.g. a total of 0 with 5 items becomes 5.
        val total = res.total.coerceAtLeast(currentItems.size)
        // Falls back to 20 when the server sends zero or a negative size.
        val pageSize = res.pageSize.takeIf { it > 0 } ?: 20
        // A short page counts as the last one, e.g. 13 items of 20.
        val lastPage = res.lastPage || currentItems.size < 20

        dataSource.initialize(
            SmoothPagedListPage(
                currentItems,
                total,
                res.totalPage,
                pageSize,
                lastPage,
            ),
        )

        setLastPage(isLastPageState, res.lastPage)
        syncParam(queryParamState)
        if (mode == LoadMode.DIALOG) Uni.hideLoading()
    } catch (e: Exception) {
        // On failure the list, cache and summary are emptied rather than left showing stale
        // results.
        setBills(billsState, emptyList())
        dataSource.restoreCached(emptyList())
        setSummary(summaryState, SoldComponentsStatStatisticsSummaryData())
        setLastPage(isLastPageState, false)
        if (mode == LoadMode.DIALOG) Uni.hideLoading()
    } finally {
        // Runs on both paths, so every flag is cleared, including pending.
        setLoading(isLoadingState, false)
        setRefreshing(isRefreshingState, false)
        setPending(isPendingState, false)
    }
}

suspend fun requestSmoothPage(queryParamState: MutableState<SoldStatQueryParams>, page: Int): SmoothPagedListPage<Bill> {
    val res = withContext(Dispatchers.IO) {
        bookStatisticsSoldService.getSoldStatList(page, 20)
    }
    val pageList = applyBillSelectedState(queryParamState, res.list)
    // The total covers at least every item of the earlier pages plus this one.
    val loadedBefore = (page - 1) * 20
    // E.g. page 3 with 7 items gives a total of at least 47.
    return SmoothPagedListPage(
        pageList,
        res.total.coerceAtLeast(loadedBefore + pageList.size),
        res.totalPage,
        res.pageSize.takeIf { it > 0 } ?: 20,
        res.lastPage || pageList.size < 20,
    )
}

fun onSmoothPageLoaded(
    dataSource: SmoothPagedListDataSource<Bill>,
    billsState: MutableState<List<Bill>>,
    pageNumState: MutableIntState,
    isLastPageState: MutableState<Boolean>,
    pageNum: Int,
    page: SmoothPagedListPage<Bill>,
) {
    setBills(billsState, dataSource.loadedItems())
    // maxOf keeps the page number from moving back when an earlier page finishes after a later
    // one.
    setPageNum(pageNumState, maxOf(readPageNum(pageNumState), pageNum))
    setLastPage(isLastPageState, page.lastPage)
}
