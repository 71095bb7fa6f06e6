package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the selectable persons, registers a callback for the picked result and
// opens the multi-contact page. Errors are swallowed after hiding the loading indicator.
private fun openPersonPicker(
  scope: CoroutineScope,
  cacheBookId: Long,
  smoothList: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  param: MutableState<AllQueryParams>,
  condition: MutableState<AllCondition>,
  summaryData: MutableState<StatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  lastPage: MutableState<Boolean>,
  callbackRecords: MutableMap<String, Pair<String, String>>,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  title: String,
  slot: String,
  currentList: List<PersonFilterRef>,
  loader: suspend () -> List<PersonFilterRef>,
  onPicked: (List<PersonFilterRef>) -> Unit
) {
  scope.launch {
    Uni.showLoading()
    try {
      // The loader runs on the IO dispatcher so the launching scope's thread is not blocked.
      val list = withContext(Dispatchers.IO) { loader() }
      // Registered before navigating, so the page's result has a receiver. The same id is sent as
      // both "event" and "callbackId".
      val callbackId = registerCallback(callbackRecords, cacheBookId, slot, slot) { value ->
        val picked = toPersonFilterRefList(value)
        // Compared with the list captured when the picker opened, using list equality, so the
        // order matters. Returning the same selection skips both onPicked and the reload.
        if (picked != currentList) {
          onPicked(picked)
          // The selection changed, so the bill list is reloaded.
          scope.launch {
            refreshBills(
              smoothList,
              loading,
              loadingMore,
              refreshing,
              pageNum,
              param,
              condition,
              summaryData,
              billList,
              lastPage
            )
          }
        }
      }
      // Hidden before navigating so the indicator does not stay over the opened page.
      Uni.hideLoading()
      latestOnNavigate.value(
        "pages/book/common/muti_contact/muti_contact",
        mapOf(
          "title" to title,
          "itemList" to list.map { toMapValue(it) },
          "curList" to currentList.map { toMapValue(it) },
          "event" to callbackId,
          "callbackId" to callbackId,
          "bookId" to cacheBookId
        )
      )
    } catch (e: Exception) {
      // If loading or registration fails, the page is never opened and only the indicator is
      // cleared.
      Uni.hideLoading()
    }
  }
}
