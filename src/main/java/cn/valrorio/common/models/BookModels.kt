/*
 * Keeps results that pass between screens, keyed by an event string: one shared
 * CashbookApprFilterModel rewritten under a lock, plus a StateFlow per event for filter results
 * and for selector-contact results. Publishers push a new versioned snapshot into the event's
 * flow, readers read or collect it, and the reset functions drop state so later lookups start from
 * defaults.
 */
package cn.valrorio.common.models

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Created lazily by getCashbookApprFilterModel and cleared by resetCashbookApprFilterState; it is
 * only touched while holding cashbookApprFilterLock.
 */
private var cashbookApprFilterModel: CashbookApprFilterModel? = null
private val cashbookApprFilterLock = Any()
private val cashbookApprFilterResultFlows = ConcurrentHashMap<String, MutableStateFlow<CashbookApprFilterResultModel>>()
private val cashbookSelectorContactResultFlows = ConcurrentHashMap<String, MutableStateFlow<CashbookSelectorContactResultModel>>()

/**
 * The lock keeps two threads from each creating their own model on first use.
 */
fun getCashbookApprFilterModel(): CashbookApprFilterModel = synchronized(cashbookApprFilterLock) {
    cashbookApprFilterModel ?: CashbookApprFilterModel().also {
        cashbookApprFilterModel = it
    }
}

fun publishCashbookApprFilter(event: String, payload: CashbookApprFilterPayload): Unit = synchronized(cashbookApprFilterLock) {
    val model = getCashbookApprFilterModel()
    // Versions only grow: with the clock at 1000 and version 1000, the new version is 1001, so
    // order holds within one millisecond or after a clock step back.
    model.version = maxOf(System.currentTimeMillis(), model.version + 1)
    model.event = event
    // Blank entries are dropped from each list; a link also needs a positive bookId and a
    // non-blank name.
    model.items = payload.items.filter { it.isNotBlank() }
    model.costs = payload.costs.filter { it.isNotBlank() }
    model.sales = payload.sales.filter { it.isNotBlank() }
    model.dailyCosts = payload.dailyCosts.filter { it.isNotBlank() }
    model.dailySales = payload.dailySales.filter { it.isNotBlank() }
    model.soldCosts = payload.soldCosts.filter { it.isNotBlank() }
    model.soldSales = payload.soldSales.filter { it.isNotBlank() }
    model.links = payload.links
        .filter { it.bookId > 0 && it.name.isNotBlank() }
        .map { CashbookApprFilterLink(it.bookId, it.name, it.userId) }
    // The published payload holds its own list copies, not the shared model's lists.
    cashbookApprFilterResultFlow(event).value = CashbookApprFilterResultModel(
        version = model.version,
        event = event,
        payload = CashbookApprFilterPayload(
            items = model.items.toList(),
            costs = model.costs.toList(),
            sales = model.sales.toList(),
            dailyCosts = model.dailyCosts.toList(),
            dailySales = model.dailySales.toList(),
            soldCosts = model.soldCosts.toList(),
            soldSales = model.soldSales.toList(),
            links = model.links.toList()
        )
    )
}

fun getCashbookApprFilterResultModel(event: String): CashbookApprFilterResultModel {
    return cashbookApprFilterResultFlow(event).value
}

fun observeCashbookApprFilterResult(event: String): StateFlow<CashbookApprFilterResultModel> {
    return cashbookApprFilterResultFlow(event)
}

/**
 * Anyone still collecting a removed flow keeps the old instance; the next lookup for that event
 * creates a fresh default flow.
 */
fun resetCashbookApprFilterState(events: Collection<String>) {
    synchronized(cashbookApprFilterLock) { cashbookApprFilterModel = null }
    events.filter { it.isNotBlank() }.forEach { cashbookApprFilterResultFlows.remove(it) }
}

fun getCashbookSelectorContactResultModel(event: String): CashbookSelectorContactResultModel {
    return cashbookSelectorContactResultFlow(event).value
}

fun observeCashbookSelectorContactResult(event: String): StateFlow<CashbookSelectorContactResultModel> {
    return cashbookSelectorContactResultFlow(event)
}

/**
 * Blank events are ignored. Locking on the flow makes reading the old version and writing the next
 * one atomic per event, and the map is copied so later changes by the caller are not seen.
 */
fun publishCashbookSelectorContactResult(event: String, result: Map<String, Any?>) {
    if (event.isBlank()) return
    val flow = cashbookSelectorContactResultFlow(event)
    synchronized(flow) {
        val current = flow.value
        flow.value = CashbookSelectorContactResultModel(
            version = maxOf(System.currentTimeMillis(), current.version + 1),
            event = event,
            result = result.toMap()
        )
    }
}

fun resetCashbookSelectorContactResults(events: Collection<String>) {
    events.filter { it.isNotBlank() }.forEach { cashbookSelectorContactResultFlows.remove(it) }
}

/**
 * ConcurrentMap.getOrPut inserts with putIfAbsent, so concurrent first callers for one event all
 * get the same stored flow.
 */
private fun cashbookApprFilterResultFlow(event: String): MutableStateFlow<CashbookApprFilterResultModel> {
    return cashbookApprFilterResultFlows.getOrPut(event) {
        MutableStateFlow(CashbookApprFilterResultModel(event = event))
    }
}

private fun cashbookSelectorContactResultFlow(event: String): MutableStateFlow<CashbookSelectorContactResultModel> {
    return cashbookSelectorContactResultFlows.getOrPut(event) {
        MutableStateFlow(CashbookSelectorContactResultModel(event = event))
    }
}
