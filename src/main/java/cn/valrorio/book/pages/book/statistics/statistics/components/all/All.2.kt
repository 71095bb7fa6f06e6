package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.book.services.bookAllBillService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * File-level map keyed by bookId, so entries outlive any single composition.
 */
private val allPanelStateCache = mutableMapOf<Long, AllPanelStateCache>()

private fun cashbookStatisticsAllPanelLambda1Lambda0(s: String, map: Map<*, *>): Unit {
}

private fun cashbookStatisticsAllPanelLambda10Lambda9(bill: Bill): Any {
    return bill.billId
}

private fun cashbookStatisticsAllPanelLambda14(state: MutableState<List<Bill>>): List<Bill> {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda17(state: MutableState<StatStatisticsSummaryData>): StatStatisticsSummaryData {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda20(state: MutableState<AllCondition>): AllCondition {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda23(state: MutableState<AllQueryParams>): AllQueryParams {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda26(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda27(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda29(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda30(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda32(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda33(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda35(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda36(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda38(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda39(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda41(state: MutableState<String>): String {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda44(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda45(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda47(state: MutableIntState): Int {
    return state.intValue
}

private fun cashbookStatisticsAllPanelLambda50(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda51(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda53(state: MutableState<String>): String {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda56(state: MutableState<String>): String {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda59(state: MutableIntState): Int {
    return state.intValue
}

// True once the list has scrolled past the first item or at least 100 px into it.
private fun cashbookStatisticsAllPanelLambda64Lambda63(state: LazyListState): Boolean {
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 100
}

private fun cashbookStatisticsAllPanelSyncParam(state: MutableState<AllQueryParams>): AllQueryParams {
    cashbookStatisticsAllPanelLambda24(state, bookAllBillService.allParams)
    return cashbookStatisticsAllPanelLambda23(state)
}

private fun cashbookStatisticsAllPanelEditParams(
    state: MutableState<AllQueryParams>,
    block: (AllQueryParams) -> Unit
): AllQueryParams {
    // The state takes the service's returned params, so it mirrors the service rather than a local
    // copy.
    cashbookStatisticsAllPanelLambda24(
        state,
        bookAllBillService.updateAllParams(block)
    )
    return cashbookStatisticsAllPanelLambda23(state)
}

private fun cashbookStatisticsAllPanelRegisterCallback(
    callbackMap: MutableMap<String, Pair<String, String>>,
    bookId: Long,
    ledgerFlag: String,
    ledgerName: String,
    callback: (Any?) -> Unit
): String {
    // Unregister any earlier handler for this flag first, so each flag has at most one live
    // listener.
    callbackMap[ledgerFlag]?.let { (oldCallbackName, oldFuncName) ->
        EventUtil.off(oldCallbackName, oldFuncName)
    }
    val uniqueCallbackName = "statistics_all_${ledgerName}_${System.currentTimeMillis()}"
    var uniqueFuncName = ""
    // The lambda reads uniqueFuncName only when an event fires, after on() has returned and
    // assigned it, so it can unregister its own handler.
    uniqueFuncName = EventUtil.on(uniqueCallbackName) { data ->
        callback(data)
        // A book with no cache entry starts from a default AllPanelStateCache.
        val currentCache = allPanelStateCache[bookId] ?: AllPanelStateCache()
        allPanelStateCache[bookId] = currentCache.copy(
            queryParams = bookAllBillService.allParams,
            needRefresh = false
        )
        // One-shot callback: unregister itself after the first event
        EventUtil.off(uniqueCallbackName, uniqueFuncName)
        // Remove the map entry only if it still names this registration. A newer registration for
        // the same flag may have replaced it, and that one must stay.
        if (callbackMap[ledgerFlag]?.first == uniqueCallbackName) {
            callbackMap.remove(ledgerFlag)
        }
    }
    // Stored after on() returns, so the pair holds the real function name needed by off().
    callbackMap[ledgerFlag] = uniqueCallbackName to uniqueFuncName
    return uniqueCallbackName
}

// With selectAll the ignore list holds the deselected bills, otherwise the selected ones.
private fun cashbookStatisticsAllPanelApplyBillSelectedState(
    state: MutableState<AllQueryParams>,
    bills: List<Bill>,
    queryParams: AllQueryParams = cashbookStatisticsAllPanelLambda23(state)
): List<Bill> {
    // A set gives constant-time lookups per bill instead of rescanning the list.
    val ignoreSet = queryParams.ignore.toSet()
    return bills.map { bill ->
        val ignored = ignoreSet.contains(bill.billId)
        // Mutates and returns the same Bill objects. Example: selectAll true, ignore [2], bills 1
        // and 2 give click true and false; with selectAll false they give false and true.
        bill.click = if (queryParams.selectAll) {
            !ignored
        } else {
            ignored
        }
        bill
    }
}

private suspend fun cashbookStatisticsAllPanelRefreshSummaryOnly(
    summaryData: MutableState<StatStatisticsSummaryData>
) {
    // Only the service call runs on IO; the state write happens back on the caller's context, and
    // the bill list is left untouched.
    val freshSummary = withContext(Dispatchers.IO) {
        bookAllBillService.getAllStatisticsData()
    }
    cashbookStatisticsAllPanelLambda18(summaryData, freshSummary.toSummaryData())
}
