package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.book.services.bookHistoryBillService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val historyPanelStateCache = mutableMapOf<Long, HistoryPanelStateCache>()

private fun readBills(state: MutableState<List<Bill>>): List<Bill> = state.value

private fun readSummaryData(state: MutableState<ComponentsStatStatisticsSummaryData>): ComponentsStatStatisticsSummaryData = state.value

private fun readCondition(state: MutableState<HistoryCondition>): HistoryCondition = state.value

private fun readParams(state: MutableState<HistoryQueryParams>): HistoryQueryParams = state.value

private fun readBillDetailVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeBillDetailVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFilterVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeFilterVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCardDetailsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeCardDetailsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readScrollable(state: MutableState<Boolean>): Boolean = state.value

private fun writeScrollable(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoadError(state: MutableState<String?>): String? = state.value

private fun readNoMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeNoMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAutoOpenSetting(state: MutableState<Boolean>): Boolean = state.value

private fun writeAutoOpenSetting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTab(state: MutableIntState): Int = state.intValue

private fun readStatusText(state: MutableState<String>): String = state.value

private fun isScrolledDown(state: LazyListState): Boolean {
    // Counts as scrolled once the first item is off screen or scrolled at least 100 pixels into.
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 100
}

internal fun ignoreEvent(@Suppress("UNUSED_PARAMETER") name: String, @Suppress("UNUSED_PARAMETER") params: Map<String, Any>) {}

internal fun billKey(bill: Bill): Any = bill.billId

private fun syncParams(state: MutableState<HistoryQueryParams>): HistoryQueryParams {
    // The service holds the params, and the state is refreshed from it.
    updateParams(state, bookHistoryBillService.getHistoryParams())
    return readParams(state)
}

private fun editParams(state: MutableState<HistoryQueryParams>, transform: HistoryQueryParams.() -> Unit): HistoryQueryParams {
    updateParams(state, bookHistoryBillService.updateHistoryParams(transform))
    return readParams(state)
}

// Registers a one-shot event listener, replacing any earlier one kept for the same event name.
private fun registerCallback(eventCallbackNameMap: MutableMap<String, Pair<String, String>>, pageId: Long, eventName: String, tag: String, onEvent: (Any?) -> Unit): String {
    eventCallbackNameMap[eventName]?.let { (oldCallbackName, oldTag) -> EventUtil.off(oldCallbackName, oldTag) }
    // The millisecond timestamp keeps names from successive registrations apart.
    val callbackName = "statistics_history_${tag}_${System.currentTimeMillis()}"
    var offset = ""
    // offset is declared before the listener so the lambda can pass the handle returned by on() to
    // off() when the event fires.
    offset = EventUtil.on(callbackName) { value ->
        onEvent(value)
        // After each event the page's cached state takes the service's current params, and
        // auto-open of card details is switched off.
        historyPanelStateCache[pageId] = (historyPanelStateCache[pageId] ?: HistoryPanelStateCache()).copy(
            params = bookHistoryBillService.getHistoryParams(),
            autoOpenCardDetailOnModeBCharge = false
        )
        EventUtil.off(callbackName, offset)
        // Removes the map entry only if it still names this callback, because a later registration
        // for the same event may have replaced it.
        if (eventCallbackNameMap[eventName]?.first == callbackName) {
            eventCallbackNameMap.remove(eventName)
        }
    }
    eventCallbackNameMap[eventName] = callbackName to offset
    return callbackName
}

// With selectAll the ignore list holds the deselected bills, otherwise the selected ones.
private fun applyBillSelectedState(state: MutableState<HistoryQueryParams>, bills: List<Bill>, params: HistoryQueryParams = readParams(state)): List<Bill> {
    val ignoreSet = params.ignore.toSet()
    return bills.map { bill ->
        val selectedByFilter = bill.billId in ignoreSet
        // apply changes the given Bill objects in place, so the returned list holds the same
        // instances.
        bill.apply {
            click = if (params.selectAll) {
                selectedByFilter.not()
            } else {
                selectedByFilter
            }
        }
    }
}

private suspend fun refreshSummaryOnly(state: MutableState<ComponentsStatStatisticsSummaryData>) {
    // The query runs on the IO dispatcher, and the summary state is written back on the caller's
    // context.
    val historySummary = withContext(Dispatchers.IO) {
        bookHistoryBillService.getHistoryStatisticsData()
    }
    updateSummary(state, historySummary.toHistorySummaryData())
}
