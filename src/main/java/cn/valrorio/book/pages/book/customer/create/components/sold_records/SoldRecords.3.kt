package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun loadAll(
    loadingState: MutableState<Boolean>,
    customerId: Long,
    bookId: Long,
    logger: Logger,
    bindBillsState: MutableState<List<Map<String, Any?>>>,
    bindLoadingState: MutableState<Boolean>,
    soldRecordsState: MutableState<List<Map<String, Any?>>>,
    summaryState: MutableState<SoldSummary>,
) {
    // The flag is cleared in finally even if a load throws. Loads run one after another, so an
    // exception skips the remaining loads and still propagates.
    loadingState.value = true
    try {
        loadBindBills(customerId, bookId, logger, bindBillsState, bindLoadingState)
        loadSoldRecords(customerId, logger, soldRecordsState)
        loadSoldSummary(customerId, logger, summaryState)
    } finally {
        loadingState.value = false
    }
}

internal suspend fun refreshSoldRecord(
    logger: Logger,
    soldRecordsState: MutableState<List<Map<String, Any?>>>,
    customerId: Long,
    summaryState: MutableState<SoldSummary>,
    soldId: Long,
) {
    // A non-positive id is never requested.
    if (soldId <= 0L) return
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post(
                "customer/sold/getSold",
                mapOf("soldId" to soldId)
            )
        }
        if (res.responseCode() != 200) return
        // Missing data becomes an empty map, which the soldId check below rejects.
        val nextRecord = res["data"].asMap() ?: emptyMap()
        val nextSoldId = nextRecord["soldId"].asLong()
        if (nextSoldId <= 0L) return

        // 已有记录则原位替换，否则插到最前
        val idx = soldRecordsState.value.indexOfFirst { it["soldId"].asLong() == nextSoldId }
        val updated =
            if (idx >= 0) soldRecordsState.value.mapIndexed { i, r -> if (i == idx) nextRecord else r }
            else listOf(nextRecord) + soldRecordsState.value

        // A new list is assigned rather than mutated, so observers of the state see the change.
        soldRecordsState.value = updated

        // The summary is reloaded only after the list update succeeds.
        loadSoldSummary(customerId, logger, summaryState)
    } catch (t: Throwable) {
        logger.error("[CustomerSoldRecords] refreshSoldRecord error", t.message ?: "")
    }
}

private fun openBindPage(
    customerId: Long,
    scope: CoroutineScope,
    resolvedBookId: Long,
    bindBillsState: MutableState<List<Map<String, Any?>>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!checkOverviewAuth(resolvedBookId)) return
    if (customerId <= 0L) {
        Uni.showFailToast("客户信息异常")
        return
    }
    // Only bills with a positive billId count as bound. The list is taken before launch, so it
    // reflects bindings at click time.
    val ids = bindBillsState.value.mapNotNull { bill ->
        bill["billId"].asLong().takeIf { it > 0L }
    }
    scope.launch {
        // 已绑定车辆时先确认是否覆盖
        if (ids.isNotEmpty()) {
            val ok = showConfirmAwait(
                "此客户已绑定车辆，继续绑定将覆盖掉已绑定车辆信息，是否继续绑定？",
                "继续绑定"
            )
            if (!ok) return@launch
        }
        latestOnNavigate.value(
            "pages/book/customer/bind_bills/bind_bills",
            mapOf(
                "customerId" to customerId,
                "ids" to ids,
                "targetId" to (resolvedBookId.takeIf { it > 0L } ?: bookService.bookId),
                "type" to "绑定",
            )
        )
    }
}

private fun openLocalBill(
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    bill: Map<String, Any?>,
) {
    latestOnNavigate.value(
        "pages/book/car/create/create",
        mapOf("title" to "修改车辆", "bill" to bill, "goHome" to false)
    )
}
