package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Opens the multi-contact picker of the sold statistics panel: loads the persons, registers a
// callback that reports a changed selection and reloads the list, then navigates to the picker.
private fun openPersonPicker(
    scope: CoroutineScope,
    cacheBookId: Long,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<SoldStatQueryParams>,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    priceTarget: MutableState<SoldPriceTarget>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    title: String,
    slot: String,
    currentList: List<PersonFilterRef>,
    loader: suspend () -> List<PersonFilterRef>,
    onPicked: (List<PersonFilterRef>) -> Unit
) {
    scope.launch {
        Uni.showLoading()
        try {
            // Loads the persons off the main thread.
            val list = withContext(Dispatchers.IO) { loader() }
            // The callback is registered before navigating because its id goes to the picker as
            // both "event" and "callbackId".
            val callbackId = registerCallback(callbackRecords, cacheBookId, priceTarget, slot, slot) { value ->
                val picked = toPersonFilterRefList(value)
                // currentList is the selection captured when the picker opened, so an unchanged
                // pick skips both onPicked and the reload.
                if (picked != currentList) {
                    onPicked(picked)
                    // The reload runs in its own coroutine, so the callback returns without
                    // waiting for the list to refetch.
                    scope.launch {
                        reloadSoldList(
                            smoothList, loading, loadingMore, refreshing, pageNum,
                            param, condition, summaryData, billList, lastPage
                        )
                    }
                }
            }
            // The spinner is cleared before navigation so it does not stay over the picker page.
            Uni.hideLoading()
            latestOnNavigate.value(
                "pages/book/common/muti_contact/muti_contact",
                mapOf(
                    "title" to title,
                    "itemList" to list.map { it.toMapValue() },
                    "curList" to currentList.map { it.toMapValue() },
                    "event" to callbackId,
                    "callbackId" to callbackId,
                    "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            // Any failure, whether loading persons, registering or navigating, only clears the
            // spinner, so the picker does not open.
            Uni.hideLoading()
        }
    }
}
