package cn.valrorio.payment.pages.payment.maintain

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.MaintainItem
import cn.valrorio.payment.models.MaintainPkg
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun selectedItem(
    items: MutableState<List<MaintainItem>>,
    selectedIndex: MutableIntState,
): MaintainItem? = items.value.getOrNull(selectedIndex.intValue)

// Keeps a valid index; otherwise falls back to the fourth item if there is one, else the first.
private fun ensureSelection(selectedIndex: MutableIntState, items: List<MaintainItem>) {
    selectedIndex.intValue =
        when {
            items.isEmpty() -> -1
            selectedIndex.intValue in items.indices -> selectedIndex.intValue
            items.lastIndex >= 3 -> 3
            else -> 0
        }
}

/**
 * The loaded book's id wins when positive; otherwise the stored id is used.
 */
private fun activeBookId(book: MutableState<Book?>, bookId: MutableLongState): Long =
    book.value?.bookId?.takeIf { it > 0L } ?: bookId.longValue

private fun unregisterPaymentCallback(paymentEvent: MutableState<String>) {
    val event = paymentEvent.value
    if (event.isBlank()) {
        return
    }
    EventUtil.off(event)
    // Clearing the name makes a repeated unregister a no-op through the blank check.
    paymentEvent.value = ""
}

private fun reloadData(
    scope: CoroutineScope,
    book: MutableState<Book?>,
    bookId: MutableLongState,
    pkg: MutableState<MaintainPkg>,
    items: MutableState<List<MaintainItem>>,
    selectedIndex: MutableIntState,
    explicitBookId: Long = activeBookId(book, bookId),
) {
    scope.launch {
        // Without a given id, use the first book that is not the overview book.
        val id = explicitBookId.takeIf { it > 0L }
            ?: bookService.books.firstOrNull { it.bookType != "总览账本" }?.bookId
            ?: 0L
        // With no usable book, all state is reset and the selection set to -1.
        if (id <= 0L) {
            book.value = null
            pkg.value = MaintainPkg()
            items.value = emptyList()
            selectedIndex.intValue = -1
            return@launch
        }
        if (id != bookId.longValue) {
            bookId.longValue = id
        }
        book.value = bookService.getBook(id)
        pkg.value = paymentService.getMaintainPkg(id)
        items.value = paymentService.getMaintainItems(id)
        ensureSelection(selectedIndex, items.value)
    }
}

private fun reloadCount(
    scope: CoroutineScope,
    book: MutableState<Book?>,
    bookId: MutableLongState,
    pkg: MutableState<MaintainPkg>,
    explicitBookId: Long = activeBookId(book, bookId),
) {
    val id = explicitBookId
    // Skips the reload when no positive book id is known.
    if (id <= 0L) {
        return
    }
    scope.launch {
        pkg.value = paymentService.getMaintainPkg(id)
    }
}

private fun registerPaymentCallback(
    paymentEvent: MutableState<String>,
    paymentWaiting: MutableState<Boolean>,
    paymentStatus: MutableState<String>,
    paymentOrder: MutableState<CashierOrderInfo>,
    scope: CoroutineScope,
    book: MutableState<Book?>,
    bookId: MutableLongState,
    pkg: MutableState<MaintainPkg>,
    event: String,
) {
    // Drops any earlier listener first, so only one payment event is ever registered at a time.
    unregisterPaymentCallback(paymentEvent)
    paymentEvent.value = event
    paymentWaiting.value = true
    EventUtil.on(event) { payload ->
        val result = asMap(payload) ?: emptyMap()
        // A missing tradeStatus keeps the previous status rather than clearing it.
        paymentStatus.value = asText(result["tradeStatus"], paymentStatus.value)
        // The new order info keeps the current pid, which the payload does not replace.
        asMap(result["order"])?.let { paymentOrder.value = CashierOrderInfo(it, paymentOrder.value.pid) }
        // Counts reload on either an explicit success flag or a completed status.
        if (asBool(result["success"]) || paymentStatus.value == "已完成") {
            reloadCount(scope, book, bookId, pkg)
        }
        paymentWaiting.value = false
        // The listener is one-shot: the first payload ends waiting and removes it, whether or not
        // the payment succeeded.
        unregisterPaymentCallback(paymentEvent)
    }
}
