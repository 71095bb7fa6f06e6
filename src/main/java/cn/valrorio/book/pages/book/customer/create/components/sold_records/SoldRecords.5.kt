package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Opens the sold-record editor; an index of -1 (or any missing row) opens a new record.
private fun openSoldRecord(
    bookId: Long,
    bookRole: String,
    customerId: Long,
    recordsState: MutableState<List<Map<String, Any>>>,
    onNavigateState: State<(String, Map<String, Any>) -> Unit>,
    index: Int
) {
    // When this check fails, nothing is navigated and no state is touched.
    if (!checkOverviewAuth(bookId)) {
        return
    }
    // getOrNull yields null for -1 or any index past the end, so those cases send a placeholder
    // map whose soldId is 0L instead of throwing.
    val sold: Map<String, Any> = recordsState.value.getOrNull(index) ?: mapOf("soldId" to 0L)
    onNavigateState.value(
        "pages/book/customer/sold_records/create/create",
        mapOf(
            "book" to mapOf(
                // Falls back to the current book when no valid id was given
                "bookId" to (bookId.takeIf { it > 0L } ?: getBookService().getBookId()),
                "bookRole" to bookRole
            ),
            "customer" to mapOf("id" to customerId),
            "sold" to sold
        )
    )
}

// Subscribes to the events that reload bound bills and sold records, and unsubscribes on dispose.
private fun DisposableEffectScope.subscribeSoldRecordEvents(
    scope: CoroutineScope,
    bookId: Long,
    customerId: Long,
    logger: Logger,
    bindBillsState: MutableState<*>,
    bindLoadingState: MutableState<*>,
    recordsState: MutableState<*>,
    recordsLoadingState: MutableState<*>
): DisposableEffectResult {
    // Each load runs in a coroutine on scope, so the event callback returns without waiting for
    // it.
    val bindSubscription = EventUtil.on("bind-bills.update") { _ ->
        scope.launch {
            loadBindBills(bookId, customerId, logger, bindBillsState, bindLoadingState)
        }
    }
    val getRecordsSubscription = EventUtil.on("customer.getRecords") { _ ->
        scope.launch {
            loadSoldRecords(bookId, logger, recordsState, recordsLoadingState)
        }
    }
    val refreshRecordsSubscription = EventUtil.on("customer.refreshRecords") { payload ->
        scope.launch {
            // Only this event forwards its payload; the other two handlers ignore theirs.
            refreshSoldRecords(payload, logger, recordsState, bookId, recordsLoadingState)
        }
    }
    // Each handle from on must be passed to off here; otherwise the handlers stay registered after
    // the effect leaves and keep launching loads into these states.
    return onDispose {
        EventUtil.off(bindSubscription)
        EventUtil.off(getRecordsSubscription)
        EventUtil.off(refreshRecordsSubscription)
    }
}

/**
 * Returns as soon as the coroutine is launched; the caller cannot wait for the update to finish.
 */
private fun launchSoldRecordUpdate(
    scope: CoroutineScope,
    bookId: Long,
    logger: Logger,
    recordsState: MutableState<*>,
    customerId: Long,
    index: Int
) {
    scope.launch {
        updateSoldRecord(index, bookId, logger, recordsState, customerId)
    }
}

@Composable
private fun SoldStatisticsSection(summary: SoldSummary) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        StatItem(
            "总成本(元)",
            formatAmount(summary.cost),
            R.color.color_279F45,
            Modifier.weight(1f)
        )
        // The three items share the width equally by weight, after the two fixed 12dp gaps are
        // taken out.
        Spacer(Modifier.width(12.dp))
        StatItem(
            "总收入(元)",
            formatAmount(summary.sale),
            R.color.color_C40000,
            Modifier.weight(1f)
        )
        Spacer(Modifier.width(12.dp))
        // A non-negative profit is shown in the income colour, a loss in the cost colour
        StatItem(
            "总结余(元)",
            formatAmount(summary.profit),
            if (summary.profit >= 0.0) R.color.color_C40000 else R.color.color_279F45,
            Modifier.weight(1f),
            if (summary.profit >= 0.0) R.color.color_C40000 else R.color.color_279F45,
            R.color.color_save_text
        )
    }
}
