package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val dailySearchLogger = Logger("DailySearchPage")

// Loads the payee/payer candidates, registers the selection callback and
// opens the contact selector page.
fun onPersonPick(
  scope: kotlinx.coroutines.CoroutineScope,
  personCallbackId: String,
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  refreshToken: MutableIntState,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  billList: MutableState<List<DailyItemData>>,
  statisticsData: MutableState<DailyStatisticsData>,
  lastPage: MutableState<Boolean>,
  noMoreInDate: MutableState<Boolean>,
  currentBookId: MutableState<Long>,
  returnStateKey: String,
  backupParams: DailyFilterParams,
  listState: LazyListState,
  childNavigationPending: MutableState<Boolean>,
  latestOnNavigate: androidx.compose.runtime.State<(String, Map<String, Any>) -> Unit>,
) {
  Uni.hideKeyboard()
  scope.launch {
    Uni.showLoading()
    try {
      // If loading fails, no handler is registered and no navigation happens; the catch only shows
      // a toast.
      val list = withContext(Dispatchers.IO) { loadPersonList() }
      // Drop any handler left from an earlier pick and any sticky event still queued on this id,
      // so only the coming selection reaches the new handler.
      EventUtil.off(personCallbackId)
      EventUtil.consumeSticky(personCallbackId)
      EventUtil.on(personCallbackId) { item ->
        applyPersonSelection(
          queryParams,
          searchText,
          selectedList,
          refreshToken,
          scope,
          loading,
          loadingMore,
          refreshing,
          pageNum,
          billList,
          statisticsData,
          lastPage,
          noMoreInDate,
          item,
        )
        // The handler is one-shot: it unregisters after the first selection so later events on
        // this id don't refilter.
        EventUtil.off(personCallbackId)
      }
      // The callback id goes to the selector as "event", and the current person is passed as the
      // preselected item.
      val routeMap = mapOf(
        "title" to "\u9009\u62e9\u6536/\u4ed8\u6b3e\u4eba",
        "itemList" to list.map { it.toRouteMap() },
        "item" to queryParams.value.person.toRouteMap(),
        "event" to personCallbackId,
        "bookId" to currentBookId.value,
        "showAll" to false,
      )
      navigateChild(
        returnStateKey,
        backupParams,
        listState,
        currentBookId,
        queryParams,
        searchText,
        selectedList,
        statisticsData,
        billList,
        lastPage,
        pageNum,
        noMoreInDate,
        childNavigationPending,
        latestOnNavigate,
        "pages/book/common/selector_contact/selector_contact",
        routeMap,
      )
    } catch (e: Exception) {
      dailySearchLogger.error("[DailySearchPage] onPersonPick error", e.message)
      Uni.showFailToast("\u52a0\u8f7d\u6536/\u4ed8\u6b3e\u4eba\u5931\u8d25")
    } finally {
      // Runs on both success and failure so the loading indicator never stays up.
      Uni.hideLoading()
    }
  }
}
