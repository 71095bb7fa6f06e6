package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.book.services.bookStatisticsStockService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Panel state cached per statistics id.
private val stockPanelStateCache: MutableMap<Long, StockPanelStateCache> = mutableMapOf()

private fun syncParam(queryParamsState: MutableState<StockStatQueryParams>): StockStatQueryParams {
    queryParamsState.value = bookStatisticsStockService.stockStatParams
    return queryParamsState.value
}
private fun editParams(
queryParamsState: MutableState<StockStatQueryParams>,
edit: (StockStatQueryParams) -> Unit
): StockStatQueryParams {
    queryParamsState.value = bookStatisticsStockService.updateStockStatParams(edit)
    return queryParamsState.value
}
// Registers a one-shot event listener, replacing any earlier one stored under the same key.
private fun MutableMap<String, Pair<String, String>>.registerCallback(
statId: Long,
eventKey: String,
listItemId: String,
onEvent: (Any?) -> Unit
): String {
    this[eventKey]?.let { (oldEventId, oldListener) -> EventUtil.off(oldEventId, oldListener) }
    // The timestamp gives each registration its own event id.
    val eventId = "statistics_stock_${listItemId}_${System.currentTimeMillis()}"
    var listener = ""
    // The listener is declared first so the callback can pass its own handle to EventUtil.off.
    listener = EventUtil.on(eventId) { payload ->
        onEvent(payload)
        stockPanelStateCache[statId] = (stockPanelStateCache[statId] ?: StockPanelStateCache()).copy(queryParams = bookStatisticsStockService.stockStatParams, toolbarVisible = false)
        EventUtil.off(eventId, listener)
        // Removes the entry only if it still holds this event id, so a newer listener registered
        // under the same key stays.
        if (entries.firstOrNull { it.key == eventKey }?.value?.first == eventId) {
            remove(eventKey)
        }
    }
    this[eventKey] = eventId to listener
    return eventId
}
// With selectAll set, the ignore list holds the unselected bills; otherwise it holds the selected ones.
private fun applyBillSelectedState(
queryParamsState: MutableState<StockStatQueryParams>,
list: List<Bill>,
queryParams: StockStatQueryParams = queryParamsState.value
): List<Bill> {
    val ignored = queryParams.ignore.toSet()
    return list.map { bill ->
        bill.click = queryParams.selectAll xor (bill.billId in ignored)
        bill
    }
}
private suspend fun refreshSummaryOnly(summaryState: MutableState<StockComponentsStatStatisticsSummaryData>) {
    // The fetch runs on the IO dispatcher; the summary is converted and assigned on the caller's
    // context.
    summaryState.value = withContext(Dispatchers.IO) { bookStatisticsStockService.getStockStatStatisticsData() }.toSummaryData()
}
