package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bill fields are always read through state.value at call time, so callbacks that run later see
 * the latest bill rather than one captured when they were registered.
 */
private fun currentBill(state: MutableState<CostRefundDailyBillDetail>): CostRefundDailyBillDetail = state.value

private fun linkedBookset(state: MutableState<SaleDailyLinkedBookset>): SaleDailyLinkedBookset = state.value

private fun subjectItems(state: MutableState<List<SaleDailySubjectItem>>): List<SaleDailySubjectItem> = state.value

private fun read(state: MutableState<Boolean>): Boolean = state.value

private fun write(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun emit(
    emitBill: (CostRefundDailyBillDetail) -> Unit,
    notify: () -> Unit,
    state: MutableState<CostRefundDailyBillDetail>,
    bill: CostRefundDailyBillDetail,
    notifyChange: Boolean = true
) {
    // Defaults are applied once, so the stored state and the emitted bill are the same object.
    val safeBill = bill.ensureSaleDefaults()
    state.value = safeBill
    emitBill(safeBill)
    if (notifyChange) notify()
}

/**
 * All three must hold. Approval only blocks editing once the bill's last approval is no longer
 * "未申请".
 */
private fun canEditForm(
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>
): Boolean = isRoot && isKeepAndEdit && (!isApprove || currentBill(state).lastApproval == "未申请")

/**
 * Checks run in order and the first match wins, so a closed bill gets the closed message before
 * the more general message. If nothing matches, no message is shown.
 */
private fun showCannotEditToast(
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>
) {
    if (!isRoot && currentBill(state).closed) {
        Uni.showModal(content = "该账单已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。", showCancel = false)
        return
    }
    if (!isRoot) {
        Uni.showModal(content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。", showCancel = false)
        return
    }
    if (!isKeepAndEdit && currentBill(state).closed) {
        Uni.showToast("该账单已封账，仅可查看无法修改")
        return
    }
    if (!isKeepAndEdit) {
        Uni.showToast("您暂无权限操作，请联系管理员开通日常记账修改权限")
        return
    }
    if (isApprove && currentBill(state).lastApproval != "未申请") {
        Uni.showToast("等待审批中，无法修改")
    }
}

private fun guardEdit(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>
): Boolean {
    // Focus and both keyboards are dismissed before the permission check, so this happens even
    // when editing is refused.
    focusManager.clearFocus(force = false)
    Uni.hideKeyboard()
    keyboardController.close()
    if (canEditForm(isRoot, isKeepAndEdit, isApprove, state)) return true
    showCannotEditToast(isKeepAndEdit, isRoot, isApprove, state)
    return false
}

private fun registerCallback(prefix: String, callback: (Map<String, Any?>) -> Unit): String {
    val eventName = "daily_create_sale_${prefix}_${System.currentTimeMillis()}"
    // lateinit lets the listener refer to the id that EventUtil.on returns.
    lateinit var subscriptionId: String
    // One-shot listener: unsubscribes itself after the first delivery.
    subscriptionId = EventUtil.on(eventName) { param ->
        try {
            param.asMap()?.let(callback)
        } finally {
            // Done in finally, so the listener is removed even when the payload is not a map or
            // the callback throws.
            EventUtil.off(eventName, subscriptionId)
        }
    }
    return eventName
}

private fun openItemSelector(
    approvalSteps: List<Map<String, Any?>>,
    navigateRoute: (String, Map<String, Any?>) -> Unit,
    currentBook: SaleDailyCreateBook,
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>,
    bindItems: List<SaleDailySubjectBindItem>,
    triggerCalc: () -> Unit,
    emitStateChange: (CostRefundDailyBillDetail) -> Unit,
    triggerCalcIfChanged: () -> Unit
) {
    if (!guardEdit(focusManager, keyboardController, isRoot, isKeepAndEdit, isApprove, state)) return
    // Refund bills and bills with any approved step keep their item even when the form is
    // otherwise editable.
    if (currentBill(state).isRefund()) {
        Uni.showToast("退款项目，无法修改")
        return
    }
    if (approvalSteps.hasApprovedStep()) {
        Uni.showToast("该账单已报销，无法修改项目名称")
        return
    }
    val eventName = registerCallback("item") { param ->
        val selectedName = param["itemName"].asString(param["name"].asString()).trim()
        // Falls back from "itemName" to "name". A blank selection leaves the bill unchanged.
        if (selectedName.isBlank()) return@registerCallback
        val selectedId = param["id"].asLong()
        // An id of zero or below keeps the previous itemId and changes only the name.
        val resolvedId = if (selectedId > 0L) selectedId else currentBill(state).itemId
        val draft = currentBill(state).copy(
            itemName = selectedName,
            itemId = resolvedId
        )
        // The bound subject is matched against the new item before the bill is emitted.
        val updateDraft = draft.matchBindSubject(bindItems)
        emit(emitStateChange, triggerCalcIfChanged, state, updateDraft)
        // Calculation is forced only when there is no amount yet.
        if (updateDraft.money.isBlank()) triggerCalc()
    }
    navigateRoute(
        "pages/book/common/custom/items",
        mapOf(
            "title" to "选择收入项目",
            "type" to "daily",
            "event" to eventName,
            "callbackId" to eventName,
            "book" to currentBook.toRouteMap(),
            "curItem" to currentBill(state).itemName,
            "curItemId" to currentBill(state).itemId,
            "status" to "收入"
        )
    )
}

private fun openBookkeeperSelector(
    navigateRoute: (String, Map<String, Any?>) -> Unit,
    currentBook: SaleDailyCreateBook,
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>,
    emitStateChange: (CostRefundDailyBillDetail) -> Unit,
    triggerCalcIfChanged: () -> Unit
) {
    if (!guardEdit(focusManager, keyboardController, isRoot, isKeepAndEdit, isApprove, state)) return
    val eventName = registerCallback("bookkeeper") { param ->
        val selected = CostRefundDailyPersonRef(
            name = param["name"].asString(),
            userId = param["userId"].asLong(),
            portraitUrl = param["portrait"].asString(param["portraitUrl"].asString())
        )
        emit(
            emitStateChange,
            triggerCalcIfChanged,
            state,
            currentBill(state).copy(
                bookkeeperName = selected.name,
                bookkeeperId = selected.userId,
                bookkeeperInfo = selected
            )
        )
    }
    navigateRoute(
        "pages/book/common/selector/selector",
        mapOf(
            "title" to "选择姓名",
            "event" to eventName,
            "item" to currentBill(state).bookkeeperInfo.toRouteMap(),
            "bookId" to currentBook.bookId
        )
    )
}

private fun openDatePicker(
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>,
    datePickerPanelState: MutableState<Boolean>
) {
    if (!guardEdit(focusManager, keyboardController, isRoot, isKeepAndEdit, isApprove, state)) return
    // This only opens the panel. The picked date is applied by applyPickedDate.
    datePickerPanelState.value = true
}

private fun applyPickedDate(
    scope: CoroutineScope,
    currentBook: SaleDailyCreateBook,
    state: MutableState<CostRefundDailyBillDetail>,
    emitStateChange: (CostRefundDailyBillDetail) -> Unit,
    triggerCalcIfChanged: () -> Unit,
    dateText: String
) {
    scope.launch {
        val today = nowDate()
        // Dates are compared as strings, so this clamp holds only when both use the same
        // zero-padded format. For example, picking tomorrow stores today.
        val normalizedDate = if (dateText > today) today else dateText
        // The closed-date check runs on the clamped date, off the main thread.
        val canUseDate = withContext(Dispatchers.IO) { currentBook.canUse(normalizedDate) }
        // A closed date leaves the bill unchanged.
        if (!canUseDate) {
            Uni.showModal(content = "该收支日期已封账！请选择其他日期；如有需要请联系账本管理员解封日期之后再操作。", showCancel = false)
            return@launch
        }
        emit(
            emitStateChange,
            triggerCalcIfChanged,
            state,
            currentBill(state).copy(incomeDate = normalizedDate)
        )
        // The toast comes after the clamped date is stored, and only when clamping happened.
        if (dateText > today) Uni.showToast("收款日期不能超过今天")
    }
}

private fun openPayTypeSelector(
    navigateRoute: (String, Map<String, Any?>) -> Unit,
    currentBook: SaleDailyCreateBook,
    payAccounts: List<CostRefundDailyPayAccountItem>,
    focusManager: FocusManager,
    keyboardController: KeyboardCustomController,
    isRoot: Boolean,
    isKeepAndEdit: Boolean,
    isApprove: Boolean,
    state: MutableState<CostRefundDailyBillDetail>,
    emitStateChange: (CostRefundDailyBillDetail) -> Unit,
    triggerCalcIfChanged: () -> Unit
) {
    if (!guardEdit(focusManager, keyboardController, isRoot, isKeepAndEdit, isApprove, state)) return
    val eventName = registerCallback("pay_type") { param ->
        onPayTypePicked(state, emitStateChange, triggerCalcIfChanged, param)
    }
    navigateRoute(
        "pages/book/common/paytype_selector/paytype_selector",
        mapOf(
            "callbackId" to eventName,
            "event" to eventName,
            "type" to "payType",
            "book" to currentBook.toRouteMap(),
            "curItem" to currentBill(state).payType,
            "curItemId" to currentBill(state).payTypeId,
            "status" to "收入",
            "list" to payAccounts.map { it.toRouteMap() }
        )
    )
}
