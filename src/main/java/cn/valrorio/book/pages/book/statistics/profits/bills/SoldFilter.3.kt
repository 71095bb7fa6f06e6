package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sales-person and sort click handlers for the sold-bills filter.

private fun onSalePersonClick(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    scope.launch {
        Uni.showLoading()
        val personList = withContext(Dispatchers.IO) { loadSalePersons(activeBookId, activeParams) }
        Uni.hideLoading()

        // The timestamp makes the event name unique per click, so the reply reaches only this
        // click's listener.
        val event = "sold_salePersons_cb_${System.currentTimeMillis()}"
        var callbackId = ""
        // The listener reads callbackId to unregister itself, so the var must exist before
        // EventUtil.on returns; it only runs after that, so it always sees the real id and fires
        // at most once.
        callbackId = EventUtil.on(event) { data ->
            commitParams(
                onParamsChange, onPersistDateSelection, onReloadNeeded, activeParams, searchText,
                localSoldFilterParams(activeParams).copy(
                    salePersons = data.toPersonFilterRefList()
                )
            )
            EventUtil.off(event, callbackId)
        }

        onNavigate(
            "pages/book/common/muti_contact/muti_contact",
            mapOf(
                "title" to "选择销售人",
                "itemList" to personList.map { it.toMapValue() },
                "curList" to
                        localSoldFilterParams(activeParams).salePersons.map { it.toMapValue() },
                "event" to event,
                "callbackId" to event,
                "bookId" to activeBookId
            )
        )
    }
}

private fun onSortClick(
    condition: SoldCondition,
    onNavigate: (String, Map<String, Any>) -> Unit,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    // An empty option list from the condition falls back to the default condition's list.
    val positiveList = condition.positive.ifEmpty { defaultSoldFilterCondition().positive }
    val event = "sold_sort_cb_${System.currentTimeMillis()}"
    var callbackId = ""
    callbackId = EventUtil.on(event) { data ->
        val selectedKey = data?.toString().orEmpty()
        // A blank or null reply leaves the filter unchanged, but the listener is still removed
        // below.
        if (selectedKey.isNotBlank()) {
            commitParams(
                onParamsChange, onPersistDateSelection, onReloadNeeded, activeParams, searchText,
                localSoldFilterParams(activeParams).copy(positive = selectedKey)
            )
        }
        EventUtil.off(event, callbackId)
    }

    // A blank current sort is shown as "销售日期从近到远" when the selector opens.
    val currentPositive = localSoldFilterParams(activeParams).positive
    onNavigate(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "排序方式",
            "list" to positiveList,
            "value" to currentPositive.ifBlank { "销售日期从近到远" },
            "event" to event,
            "callbackId" to event
        )
    )
}
