package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.bookComplexBillService
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFirstPage(
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNumber: MutableIntState,
    queryParams: MutableState<ComplexQueryParams>,
    selectedTags: MutableState<List<ComplexSelectedTagItem>>,
    condition: MutableState<ComplexCondition>,
    summary: MutableState<StatComplexSummaryData>,
    bills: MutableState<List<Bill>>,
    isLastPage: MutableState<Boolean>,
    mode: LoadMode
) {
    // A load already in progress wins and this call is dropped. A pull-to-refresh still clears its
    // indicator so it does not keep spinning.
    if (isLoading(loading) || isLoadingMore(loadingMore)) {
        if (mode == LoadMode.REFRESH) setRefreshing(refreshing, false)
        return
    }
    setLoading(loading, true)
    setRefreshing(refreshing, mode == LoadMode.REFRESH)
    if (mode == LoadMode.DIALOG) {
        Uni.showLoading()
    }
    try {
        source.beginFirstPage()
        // The page number must be 1 before the request, which reads it back.
        writePageNumber(pageNumber, 1)
        val params = editParams(queryParams, selectedTags) { it.pageIndex = 1 }
        val result = withContext(Dispatchers.IO) {
            bookComplexBillService.getComplexList(readPageNumber(pageNumber), 20)
        }
        setCondition(condition, result.condition)
        setSummary(summary, result.data.toComplexSummaryData())
        setBills(bills, applyBillSelectedState(queryParams, result.list, params))
        val billsList = billsOf(bills)
        // Total is never less than the rows actually received. A reported total of 0 with 20 rows
        // gives 20.
        val totalCount = result.total.coerceAtLeast(billsOf(bills).size)
        val totalPages = result.totalPage
        // A page size of zero or less falls back to 20.
        val pageSize = result.pageSize.takeIf { it > 0 } ?: 20
        // A short page also ends paging. 13 rows when 20 were requested counts as last even if the
        // flag is false.
        val lastPage = result.lastPage || billsOf(bills).size < 20
        source.initialize(
            SmoothPagedListPage(
                items = billsList,
                totalCount = totalCount,
                totalPages = totalPages,
                pageSize = pageSize,
                lastPage = lastPage
            )
        )
        setLastPage(isLastPage, result.lastPage)
        syncParam(queryParams, selectedTags)
    } catch (e: Exception) {
        setBills(bills, emptyList())
        source.restoreCached(emptyList())
        setSummary(summary, StatComplexSummaryData())
        setLastPage(isLastPage, false)
    } finally {
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
        setLoading(loading, false)
        setRefreshing(refreshing, false)
        setLoadingMore(loadingMore, false)
    }
}

suspend fun requestSmoothPage(
    queryParams: MutableState<ComplexQueryParams>,
    targetPage: Int
): SmoothPagedListPage<Bill> {
    val result = withContext(Dispatchers.IO) {
        bookComplexBillService.getComplexList(targetPage, 20)
    }
    val itemsWithSelection = applyBillSelectedState(queryParams, result.list)
    // Total is never below the rows known so far. For example, page 3 returning 7 items gives at
    // least 2 * 20 + 7 = 47.
    val totalCount = result.total.coerceAtLeast(((targetPage - 1) * 20) + itemsWithSelection.size)
    val totalPages = result.totalPage
    val pageSize = result.pageSize.takeIf { it > 0 } ?: 20
    val lastPage = result.lastPage || itemsWithSelection.size < 20
    return SmoothPagedListPage(
        items = itemsWithSelection,
        totalCount = totalCount,
        totalPages = totalPages,
        pageSize = pageSize,
        lastPage = lastPage
    )
}

fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<Bill>,
    bills: MutableState<List<Bill>>,
    pageNumber: MutableIntState,
    isLastPage: MutableState<Boolean>,
    targetPage: Int,
    page: SmoothPagedListPage<Bill>
) {
    setBills(bills, source.loadedItems())
    // The page number only moves forward, so reloading an earlier page does not lower it.
    writePageNumber(pageNumber, maxOf(readPageNumber(pageNumber), targetPage))
    setLastPage(isLastPage, page.lastPage)
}
