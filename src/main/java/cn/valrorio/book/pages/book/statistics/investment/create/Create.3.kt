package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val INVESTMENT_CREATE_TAB_IN = 0
private const val INVESTMENT_CREATE_TAB_OUT = 1

// ========== effects ==========

internal fun hideKeyboard(manager: FocusManager): Unit {
    manager.clearFocus(true)
    Uni.hideKeyboard()
}

internal fun clearPageState(pageStateKey: String) {
    InvestmentCreateDraftStore.clear(pageStateKey)
    // Tabs 0 and 1 are the IN and OUT tabs; for each, both the person and item picker results are
    // consumed so a leftover sticky result is not applied when the page opens again.
    repeat(2) { tab ->
        EventUtil.consumeSticky(investmentCreatePickerEvent(pageStateKey, "person", tab))
        EventUtil.consumeSticky(investmentCreatePickerEvent(pageStateKey, "item", tab))
    }
}

internal fun unregisterCallbacks(
    subscription0: MutableState<EventSubscription>,
    subscription1: MutableState<EventSubscription>,
): Unit {
    // A blank key means nothing is registered. After unregistering, the empty subscription is
    // written back, so a second call does nothing.
    if (readSubscription0(subscription0).key.isNotBlank()) {
        // A blank id is passed as null, not as an empty string.
        EventUtil.off(readSubscription0(subscription0).key, readSubscription0(subscription0).id.ifBlank { null })
        writeSubscription0(subscription0, EventSubscription())
    }
    if (readSubscription1(subscription1).key.isNotBlank()) {
        EventUtil.off(readSubscription1(subscription1).key, readSubscription1(subscription1).id.ifBlank { null })
        writeSubscription1(subscription1, EventSubscription())
    }
}

private fun checkOverviewAuth(authorized: MutableState<Boolean>): Boolean {
    // When not authorized, this shows a notice and returns false, so callers should stop there.
    if (readAuthorized(authorized)) return true
    Uni.showModal(
        title = "提示",
        content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
        showCancel = false,
        confirmText = "我知道了",
    )
    return false
}

private fun currentTitle(
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
): String = title.value.ifBlank { if (readIsNew(isNew)) "记一笔投资款" else "修改投资款" }

internal fun emitReload(
    account: MutableState<InvestmentAccount>,
    book: MutableState<InvestmentBook>,
): Unit {
    val payload = mapOf(
        "source" to "investment-create",
        "itemName" to readAccount(account).name,
        "id" to readAccount(account).id,
        "bookId" to readBook(book).bookId
    )
    // Both events carry the same payload of account name, account id and book id.
    EventUtil.fireStickyRetained("investment-reload", payload)
    EventUtil.fireStickyRetained("account-reload", payload)
}

internal suspend fun syncBookContacts(
    book: MutableState<InvestmentBook>,
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
): Unit {
    // A positive id from bookService wins over the page's own book id. If neither is positive,
    // nothing is fetched and no state changes.
    val bookId = bookService.bookId.takeIf { value -> value > 0L } ?: readBook(book).bookId
    if (bookId <= 0L) return

    // The contacts fetch runs on the IO dispatcher; the state writes below run back on the
    // caller's context.
    val contacts = withContext(Dispatchers.IO) {
        bookService.getBookContacts(bookId)
    }
    // The book id used for the fetch is written back together with its contacts.
    writeBook(book, readBook(book).copy(bookId = bookId, contacts = contacts))
    // All four bills are patched from the same contact list, not only the two tab bills.
    writeBill0(bill0, readBill0(bill0).patchPersonByContacts(contacts))
    writeBill1(bill1, readBill1(bill1).patchPersonByContacts(contacts))
    writeBill2(bill2, readBill2(bill2).patchPersonByContacts(contacts))
    writeBill3(bill3, readBill3(bill3).patchPersonByContacts(contacts))
}

private fun readTitle(state: MutableState<String>): String = state.value

internal fun readIsNew(state: MutableState<Boolean>): Boolean = state.value

private fun setIsNew(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTab(state: MutableIntState): Int = state.intValue

private fun readAuthorized(state: MutableState<Boolean>): Boolean = state.value

private fun setAuthorized(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBook(state: MutableState<InvestmentBook>): InvestmentBook = state.value

internal fun readAccount(state: MutableState<InvestmentAccount>): InvestmentAccount = state.value

private fun readBill0(state: MutableState<InvestmentBill>): InvestmentBill = state.value

private fun readBill1(state: MutableState<InvestmentBill>): InvestmentBill = state.value

private fun readBill2(state: MutableState<InvestmentBill>): InvestmentBill = state.value

private fun readBill3(state: MutableState<InvestmentBill>): InvestmentBill = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPreserving(state: MutableState<Boolean>): Boolean = state.value

private fun setPreserving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSubscription0(state: MutableState<EventSubscription>): EventSubscription = state.value

private fun readSubscription1(state: MutableState<EventSubscription>): EventSubscription = state.value

private fun currentBill(
    tab: MutableIntState,
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
): InvestmentBill = if (readTab(tab) == INVESTMENT_CREATE_TAB_IN) readBill0(bill0) else readBill1(bill1)

internal fun billByTab(
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    tab: Int,
): InvestmentBill = if (tab == INVESTMENT_CREATE_TAB_IN) readBill0(bill0) else readBill1(bill1)

internal fun updateBill(
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    tab: Int,
    bill: InvestmentBill,
) {
    // Any tab value other than IN writes bill1, mirroring billByTab.
    if (tab == INVESTMENT_CREATE_TAB_IN) {
        writeBill0(bill0, bill)
        return
    }
    writeBill1(bill1, bill)
}

private fun currentItemTitle(tab: Int): String = if (tab == INVESTMENT_CREATE_TAB_IN) "投入金额" else "转出金额"

private fun currentDateTitle(tab: Int): String = if (tab == INVESTMENT_CREATE_TAB_IN) "投入日期" else "转出日期"

// When targetBill is given, it is stored in place of the current bill of targetTab.
private fun preserveDraft(
    pageStateKey: String,
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
    tab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
    targetTab: Int? = null,
    targetBill: InvestmentBill? = null,
): Unit {
    InvestmentCreateDraftStore.save(
        pageStateKey,
        InvestmentCreateDraft(
            readTitle(title),
            readIsNew(isNew),
            readTab(tab),
            readBook(book),
            readAccount(account),
            if (targetTab == INVESTMENT_CREATE_TAB_IN && targetBill != null) targetBill else readBill0(bill0),
            if (targetTab == INVESTMENT_CREATE_TAB_OUT && targetBill != null) targetBill else readBill1(bill1),
            readBill2(bill2),
            readBill3(bill3)
        )
    )
}

private fun navigateWithDraft(
    navigate: (String, Map<String, Any?>) -> Unit,
    scope: CoroutineScope,
    pageStateKey: String,
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
    tab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
    preserving: MutableState<Boolean>,
    path: String,
    args: Map<String, Any?>,
): Unit {
    // The draft is saved before navigating, so the state is already stored when this page is left.
    preserveDraft(pageStateKey, title, isNew, tab, book, account, bill0, bill1, bill2, bill3)
    // The preserving flag is raised before navigate runs, so it is already set while the
    // navigation happens.
    setPreserving(preserving, true)
    navigate(path, args)
    // The preserving flag is cleared one second after navigating.
    scope.launch {
        delay(1000)
        setPreserving(preserving, false)
    }
}

private fun applyBookkeeperResult(
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    pageStateKey: String,
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
    tab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
    targetTab: Int,
    value: Any?,
): Unit {
    // A result that is not a map is ignored. No bill changes and no draft is saved.
    val item = value.asMap() ?: return
    val person = item.toInvestmentPerson()
    val target = billByTab(bill0, bill1, targetTab).copy(person = person)
    updateBill(bill0, bill1, targetTab, target)

    // The draft gets the same bill that was just written for targetTab, so the stored draft and
    // the page state agree.
    preserveDraft(
        pageStateKey = pageStateKey,
        title = title,
        isNew = isNew,
        tab = tab,
        book = book,
        account = account,
        bill0 = bill0,
        bill1 = bill1,
        bill2 = bill2,
        bill3 = bill3,
        targetTab = targetTab,
        targetBill = target
    )
}

private fun applyItemResult(
    bill0: MutableState<InvestmentBill>,
    bill1: MutableState<InvestmentBill>,
    pageStateKey: String,
    title: MutableState<String>,
    isNew: MutableState<Boolean>,
    tab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    bill2: MutableState<InvestmentBill>,
    bill3: MutableState<InvestmentBill>,
    targetTab: Int,
    value: Any?,
): Unit {
    val name = value.extractItemName()
    // A blank item name is ignored. The bill and the draft stay as they are.
    if (name.isBlank()) return
    val target = billByTab(bill0, bill1, targetTab).copy(itemName = name)
    updateBill(bill0, bill1, targetTab, target)

    preserveDraft(
        pageStateKey = pageStateKey,
        title = title,
        isNew = isNew,
        tab = tab,
        book = book,
        account = account,
        bill0 = bill0,
        bill1 = bill1,
        bill2 = bill2,
        bill3 = bill3,
        targetTab = targetTab,
        targetBill = target
    )
}
