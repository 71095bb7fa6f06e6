package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val dailySearchLogger = Logger("DailySearchPage")

internal fun isPageOpened(state: MutableState<Boolean>): Boolean = state.value

private fun setPageOpened(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getSavedTime(state: MutableState<Long>): Long = state.value

private fun setSavedTime(state: MutableState<Long>, value: Long) {
  state.value = value
}

internal fun getQueryParams(state: MutableState<DailyFilterParams>): DailyFilterParams = state.value

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getSelectedList(state: MutableState<List<SearchDailySelectedTag>>): List<SearchDailySelectedTag> =
  state.value

private fun getStatisticsData(state: MutableState<DailyStatisticsData>): DailyStatisticsData = state.value

private fun getBillList(state: MutableState<List<DailyItemData>>): List<DailyItemData> = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isLoadingMore(state: MutableState<Boolean>): Boolean = state.value

private fun setLoadingMore(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isLastPage(state: MutableState<Boolean>): Boolean = state.value

private fun setLastPage(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getPageNum(state: MutableIntState): Int = state.intValue

private fun isNoMoreInDate(state: MutableState<Boolean>): Boolean = state.value

private fun setNoMoreInDate(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getDateField(state: MutableState<DateField>): DateField = state.value

private fun getRefreshToken(state: MutableIntState): Int = state.intValue

internal fun isListScrolled(listState: LazyListState): Boolean {
  // Counts as scrolled once past the first item, or once the first item is offset by at least 100
  // pixels.
  return listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100
}

internal fun shouldLoadMore(
  listState: LazyListState,
  billList: MutableState<List<DailyItemData>>,
): Boolean {
  val layoutInfo = listState.layoutInfo
  // With no visible items there is nothing to measure, so no load is triggered.
  val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return false
  // Loads more once the last visible item is within the final two items. For example, with 20
  // items, index 18 or 19 qualifies. An empty list never triggers a load.
  return getBillList(billList).isNotEmpty() && lastVisibleItemIndex >= layoutInfo.totalItemsCount - 2
}

internal fun saveReturnState(
  returnStateKey: String,
  params: DailyFilterParams,
  listState: LazyListState,
  savedTime: MutableState<Long>,
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  statisticsData: MutableState<DailyStatisticsData>,
  billList: MutableState<List<DailyItemData>>,
  lastPage: MutableState<Boolean>,
  pageNum: MutableIntState,
  noMoreInDate: MutableState<Boolean>,
) {
  PageReturnStateStore.put(
    returnStateKey,
    DailySearchReturnSnapshot(
      params.copySearchValue(),
      getSavedTime(savedTime),
      getQueryParams(queryParams).copySearchValue(),
      getSearchText(searchText),
      getSelectedList(selectedList).toList(),
      getStatisticsData(statisticsData),
      getBillList(billList).toList(),
      isLastPage(lastPage),
      getPageNum(pageNum),
      isNoMoreInDate(noMoreInDate),
      listState.firstVisibleItemIndex,
      listState.firstVisibleItemScrollOffset,
    )
  )
}

private fun navigateChild(
  returnStateKey: String,
  params: DailyFilterParams,
  listState: LazyListState,
  savedTime: MutableState<Long>,
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  statisticsData: MutableState<DailyStatisticsData>,
  billList: MutableState<List<DailyItemData>>,
  lastPage: MutableState<Boolean>,
  pageNum: MutableIntState,
  noMoreInDate: MutableState<Boolean>,
  pageOpened: MutableState<Boolean>,
  navigate: State<(String, Map<String, Any>) -> Unit>,
  pageName: String,
  params2: Map<String, Any>,
) {
  // The snapshot is stored and pageOpened is set before navigating, so coming back can restore the
  // list, filters and scroll position.
  saveReturnState(
    returnStateKey = returnStateKey,
    params = params,
    listState = listState,
    savedTime = savedTime,
    queryParams = queryParams,
    searchText = searchText,
    selectedList = selectedList,
    statisticsData = statisticsData,
    billList = billList,
    lastPage = lastPage,
    pageNum = pageNum,
    noMoreInDate = noMoreInDate,
  )
  setPageOpened(pageOpened, true)
  getNavigate(navigate).invoke(pageName, params2)
}

private fun exitPage(
  returnStateKey: String,
  params: DailyFilterParams,
  backToPage: () -> Unit,
  pageOpened: MutableState<Boolean>,
) {
  // Leaving drops the snapshot so it is not restored later. It also resets the service's search
  // params to the ones this page was opened with.
  setPageOpened(pageOpened, false)
  PageReturnStateStore.remove(returnStateKey)
  bookDailyBillService.restoreSearchParams(params)
  backToPage.invoke()
}

private fun syncParams(
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  refreshToken: MutableIntState,
) {
  // The service's params are treated as the source of truth, and every field here is rebuilt from
  // them.
  val dailyParams = bookDailyBillService.dailyParams.copySearchValue()
  setQueryParams(queryParams, dailyParams)
  setSearchText(searchText, dailyParams.searchVal)
  setSelectedList(selectedList, buildSearchSelectedList(dailyParams))
  setRefreshToken(refreshToken, getRefreshToken(refreshToken) + 1)
}

private fun updateParams(
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  refreshToken: MutableIntState,
  updates: Map<String, Any>,
) {
  bookDailyBillService.updateDailyParams(updates)
  syncParams(queryParams, searchText, selectedList, refreshToken)
}

private fun loadFirstPage(
  scope: CoroutineScope,
  isDialogLoading: MutableState<Boolean>,
  isLoadMore: MutableState<Boolean>,
  isRefresh: MutableState<Boolean>,
  pageNum: MutableIntState,
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  refreshToken: MutableIntState,
  billList: MutableState<List<DailyItemData>>,
  statisticsData: MutableState<DailyStatisticsData>,
  lastPage: MutableState<Boolean>,
  noMoreInDate: MutableState<Boolean>,
  type: LoadMode = LoadMode.NORMAL,
) {
  // If a first-page load or a load-more is already running, this call is dropped. For REFRESH the
  // refreshing flag is still cleared, so the pull-to-refresh indicator does not stay stuck.
  if (isLoading(isDialogLoading) || isLoadingMore(isLoadMore)) {
    if (type == LoadMode.REFRESH) {
      setRefreshing(isRefresh, false)
    }
    return
  }
  setLoading(isDialogLoading, true)
  if (type === LoadMode.REFRESH) {
    setRefreshing(isRefresh, true)
  }
  if (type === LoadMode.DIALOG) {
    Uni.showLoading()
  }

  scope.launch {
    try {
      // The page number and the service's pageIndex are both reset to 1 before fetching.
      // updateParams also re-reads params, search text and tags from the service and bumps
      // refreshToken.
      setPageNum(pageNum, 1)
      updateParams(queryParams, searchText, selectedList, refreshToken, mapOf("pageIndex" to 1))
      // The list and the statistics are fetched one after the other in one IO block. If either
      // call throws, neither is applied, and the catch path resets both.
      val result = withContext(Dispatchers.IO) {
        val pagedResult = bookDailyBillService.getDailyBillList()
        val stats = bookDailyBillService.getDailyStatistics()
        pagedResult to stats
      }
      setBillList(billList, result.first.list.sortDailySearchBills())
      setStatisticsData(statisticsData, result.second)
      // A page shorter than 20 items means there is nothing more to load.
      setLastPage(lastPage, result.first.lastPage || result.first.list.size < 20)
      // After a successful load, noMoreInDate follows lastPage. On failure lastPage is true but
      // noMoreInDate is false, so an error is not shown as "no more data".
      setNoMoreInDate(noMoreInDate, isLastPage(lastPage))
    } catch (error: Exception) {
      dailySearchLogger.error("[DailySearchPage] loadFirstPage error", error.message)
      setBillList(billList, emptyList())
      setStatisticsData(statisticsData, DailyStatisticsData())
      setLastPage(lastPage, true)
      setNoMoreInDate(noMoreInDate, false)
    } finally {
      // All three busy flags are cleared however the load ends, including loadingMore, which this
      // function never sets.
      setLoading(isDialogLoading, false)
      setRefreshing(isRefresh, false)
      setLoadingMore(isLoadMore, false)
      // The dialog loader shown for DIALOG mode is hidden here on both success and failure.
      if (type === LoadMode.DIALOG) {
        Uni.hideLoading()
      }
    }
  }
}
