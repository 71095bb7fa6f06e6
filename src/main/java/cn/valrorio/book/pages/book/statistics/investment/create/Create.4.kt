package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

/**
 * Runs over all four bills, so the alternate pair gets the same defaults as the main pair.
 */
private fun initDefaultBills(
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    altCostBill: MutableState<InvestmentBill>,
    altSaleBill: MutableState<InvestmentBill>
) {
    val user = userService.user
    val userId = user.userId
    val nickname = user.nickname.trim()
    val portrait = user.portraitUrl.trim()
    // Read once, so all four bills get the same default time.
    val now = currentDateTime()

    // Fills in whatever owner, bookkeeper and date the bill is still missing from the current user.
    fun applyDefaults(bill: InvestmentBill): InvestmentBill {
        // Returns the same instance when nothing is missing.
        if (bill.ownerId > 0L && bill.bookkeeper.userId > 0L && bill.date.isNotBlank()) {
            return bill
        }
        val ownerId = if (bill.ownerId > 0L) bill.ownerId else userId
        // An existing bookkeeper keeps its id; only a blank name or portrait is filled from the
        // current user.
        val bookkeeper = if (bill.bookkeeper.userId > 0L) {
            bill.bookkeeper.copy(
                name = bill.bookkeeper.name.ifBlank { nickname },
                portrait = bill.bookkeeper.portrait.ifBlank { portrait }
            )
        } else {
            InvestmentPerson(nickname, userId, portrait)
        }
        return bill.copy(ownerId = ownerId, bookkeeper = bookkeeper, date = bill.date.ifBlank { now })
    }

    costBill.value = applyDefaults(costBill.value)
    saleBill.value = applyDefaults(saleBill.value)
    altCostBill.value = applyDefaults(altCostBill.value)
    altSaleBill.value = applyDefaults(altSaleBill.value)
}

// Cost bills default to the book's first expense item, sale bills to its first income item.
private suspend fun loadCustomItems(
    book: MutableState<InvestmentBook>,
    costBill: MutableState<InvestmentBill>,
    altCostBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    altSaleBill: MutableState<InvestmentBill>
) {
    // Falls back to the service's book id when the page's is not positive; with neither positive,
    // nothing is loaded.
    val bookId = book.value.bookId.takeIf { it > 0L } ?: bookService.bookId
    if (bookId <= 0L) return
    // Each lookup has its own runCatching, so a failed expense lookup doesn't skip the income one;
    // on failure the bills stay as they are.
    runCatching {
        val item = fetchBookDetailItems(bookId, "支出").firstOrNull()
        if (item != null) {
            if (shouldApplyDefaultCostItem(costBill.value.itemName)) {
                costBill.value = costBill.value.copy(itemName = item)
            }
            if (shouldApplyDefaultCostItem(altCostBill.value.itemName)) {
                altCostBill.value = altCostBill.value.copy(itemName = item)
            }
        }
    }
    runCatching {
        val item = fetchBookDetailItems(bookId, "收入").firstOrNull()
        if (item != null) {
            if (shouldApplyDefaultSaleItem(saleBill.value.itemName)) {
                saleBill.value = saleBill.value.copy(itemName = item)
            }
            if (shouldApplyDefaultSaleItem(altSaleBill.value.itemName)) {
                altSaleBill.value = altSaleBill.value.copy(itemName = item)
            }
        }
    }
}

private fun openBookkeeperPicker(
    pageStateKey: String,
    keyboardManager: FocusManager,
    overviewPasswordCheck: MutableState<Boolean>,
    bookkeeperSubscription: MutableState<EventSubscription>,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    pickerValue: MutableState<String>,
    pickerOpen: MutableState<Boolean>,
    activeTab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    altCostBill: MutableState<InvestmentBill>,
    altSaleBill: MutableState<InvestmentBill>,
    navigate: (String, Map<String, Any>) -> Unit,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    tab: Int
) {
    hideKeyboard(keyboardManager)
    // The keyboard is hidden even when the check fails; the picker only opens after it passes.
    if (!checkOverviewAuth(overviewPasswordCheck)) return
    // Drops the listener from an earlier open so a second open doesn't leave two handlers applying
    // one result; a blank id is passed as null.
    if (bookkeeperSubscription.value.key.isNotBlank()) EventUtil.off(bookkeeperSubscription.value.key, bookkeeperSubscription.value.id.takeIf { it.isNotBlank() })
    val event = investmentCreatePickerEvent(pageStateKey, "person", tab)
    // Clears any sticky payload left on this event before subscribing, so an earlier result isn't
    // delivered to the new listener.
    EventUtil.consumeSticky(event)
    val id = EventUtil.on(event) { payload ->
        applyBookkeeperResult(costBill, saleBill, pageStateKey, pickerValue, pickerOpen, activeTab, book, account, altCostBill, altSaleBill, tab, payload)
    }
    // Kept so the next open can unsubscribe this listener.
    bookkeeperSubscription.value = EventSubscription(event, id)
    navigateWithDraft(
        navigate,
        scope,
        pageStateKey,
        pickerValue,
        pickerOpen,
        activeTab,
        book,
        account,
        costBill,
        saleBill,
        altCostBill,
        altSaleBill,
        saving,
        "pages/book/common/selector/selector",
        mapOf("title" to "选择姓名", "event" to event, "item" to billByTab(costBill, saleBill, tab).bookkeeper.toRouteMap(), "bookId" to book.value.bookId)
    )
}

private fun openCustomItemPicker(
    pageStateKey: String,
    keyboardManager: FocusManager,
    overviewPasswordCheck: MutableState<Boolean>,
    itemSubscription: MutableState<EventSubscription>,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    pickerValue: MutableState<String>,
    pickerOpen: MutableState<Boolean>,
    activeTab: MutableIntState,
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    altCostBill: MutableState<InvestmentBill>,
    altSaleBill: MutableState<InvestmentBill>,
    navigate: (String, Map<String, Any>) -> Unit,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    tab: Int
) {
    hideKeyboard(keyboardManager)
    // The keyboard is hidden first; no listener is registered and no page opened unless the check
    // passes.
    if (!checkOverviewAuth(overviewPasswordCheck)) return
    if (itemSubscription.value.key.isNotBlank()) EventUtil.off(itemSubscription.value.key, itemSubscription.value.id.takeIf { it.isNotBlank() })
    val event = investmentCreatePickerEvent(pageStateKey, "item", tab)
    EventUtil.consumeSticky(event)
    val id = EventUtil.on(event) { payload ->
        applyItemResult(costBill, saleBill, pageStateKey, pickerValue, pickerOpen, activeTab, book, account, altCostBill, altSaleBill, tab, payload)
    }
    itemSubscription.value = EventSubscription(event, id)
    navigateWithDraft(
        navigate,
        scope,
        pageStateKey,
        pickerValue,
        pickerOpen,
        activeTab,
        book,
        account,
        costBill,
        saleBill,
        altCostBill,
        altSaleBill,
        saving,
        "pages/book/common/custom/items",
        mapOf("title" to if (tab == 0) "选择投入事项" else "选择转出事项", "type" to "bookDetail", "event" to event, "callbackId" to event, "book" to book.value.toRouteMap(), "curItem" to billByTab(costBill, saleBill, tab).itemName)
    )
}

private fun openDatePicker(
    datePicker: DatePickerController,
    keyboardManager: FocusManager,
    overviewPasswordCheck: MutableState<Boolean>,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    tab: Int
) {
    hideKeyboard(keyboardManager)
    if (!checkOverviewAuth(overviewPasswordCheck)) return
    val target = billByTab(costBill, saleBill, tab)
    // Today is both the initial fallback and the upper bound, so a future date can't be picked.
    val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
    datePicker.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            initialValue = dateText(target.date).ifBlank { today },
            minDate = "1990-01-01",
            maxDate = today,
            onConfirm = { result ->
                val date = result.label.trim()
                if (date.isBlank()) return@DatePickerOptions
                updateBill(costBill, saleBill, tab, billByTab(costBill, saleBill, tab).copy(date = "$date ${currentTimeText()}"))
            }
        )
    )
}

private fun normalizeMoney(raw: String): String = normalizeMoneyInput(raw)

private fun onMoneyChange(
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    keyboardManager: FocusManager,
    raw: String,
    tab: Int
) {
    val amount = normalizeMoney(raw)
    updateBill(costBill, saleBill, tab, billByTab(costBill, saleBill, tab).copy(amount = amount))
    // Closes the keyboard once the normalized amount is 10 or more characters long.
    if (amount.length >= 10) hideKeyboard(keyboardManager)
    // Tests the raw input, not the normalized amount, so the toast reflects what was typed.
    if (hasMoreThanTwoDecimals(raw)) Uni.showToast("最多精确到小数点后2位数")
}
