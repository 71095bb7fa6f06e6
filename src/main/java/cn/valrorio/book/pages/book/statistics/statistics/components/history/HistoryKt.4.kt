package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<Bill>,
    billList: MutableState<List<Bill>>,
    pageNum: MutableIntState,
    lastPage: MutableState<Boolean>,
    loadedPageNum: Int,
    page: SmoothPagedListPage<Bill>,
) {
    // The list is replaced with every item the source has loaded so far, not only this page's
    // items.
    setBillList(billList, source.loadedItems())
    // The page counter only moves forward, so a late reload of an earlier page cannot roll it
    // back. With pageNum 3 and loadedPageNum 2 it stays 3.
    setPageNum(pageNum, maxOf(getPageNum(pageNum), loadedPageNum))
    setLastPage(lastPage, page.lastPage)
}

// Loads the candidate persons in the background, then opens the multi-select contact page.
// When the picked list differs from the current one, the history list is reloaded.
private fun openPersonPicker(
    scope: CoroutineScope,
    bookId: Long,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<HistoryQueryParams>,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(route: String, params: Map<String, Any>) -> Unit>,
    title: String,
    slot: String,
    currentList: List<PersonFilterRef>,
    loader: suspend () -> List<PersonFilterRef>,
    onPicked: (List<PersonFilterRef>) -> Unit
) {
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            val list = withContext(Dispatchers.IO) { loader() }
            // The same callbackId is sent as both "event" and "callbackId".
            val callbackId = registerCallback(callbackRecords, bookId, slot, slot) { result ->
                val list = result.toPersonFilterRefList()
                // List equality compares elements in order, so picking the same persons in a
                // different order still counts as a change and reloads.
                if (list != currentList) {
                    onPicked(list)
                    // The callback is not a suspend function, so the reload runs in its own
                    // coroutine on the same scope.
                    scope.launch {
                        applyPersonPickerResult(source, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage)
                    }
                }
            }
            Uni.hideLoading()
            latestOnNavigate.value(
                "pages/book/common/muti_contact/muti_contact",
                mapOf(
                    "title" to title,
                    "itemList" to list.map { it.toMapValue() },
                    "curList" to currentList.map { it.toMapValue() },
                    "event" to callbackId,
                    "callbackId" to callbackId,
                    "bookId" to bookId
                )
            )
        } catch (_: Exception) {
            // If loading or registration fails, the spinner is cleared and the picker is never
            // opened.
            Uni.hideLoading()
        }
    }
}
