package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top-level copy of the last applied filter, so it outlives this page's Compose state. Every path
 * that changes the filter writes it here, and openPersonSelector writes it before navigating away.
 */
private var cachedSelectParam: SelectParam? = null

private fun openTypePicker(
    controller: LabelPickerController,
    pickerKey: MutableState<String>,
    paramState: State<SelectParam>,
    paramHolder: MutableState<SelectParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>
) {
    // These labels are also the stored type values, except "全部" (stored as "") and "客户售后记账"
    // (stored as "到店记录"). Both directions of that mapping must stay in step: the index lookup
    // below and onResult.
    val options = listOf("全部", "全部车辆记账", "库存车辆记账", "已售车辆记账", "日常记账", "客户售后记账")
    // The picker controller is shared, so the key marks which picker opened it. onResult acts only
    // while the key is still "type".
    setPickerKey(pickerKey, "type")
    // An empty type means "全部"; the after-sales option is stored as "到店记录".
    val selectedIndex = options.indexOf(
        when (currentParam(paramState).type) {
            "" -> "全部"
            "到店记录" -> "客户售后记账"
            else -> currentParam(paramState).type
        }
    ).coerceAtLeast(0)
    // indexOf gives -1 for a stored type that is not in the list, and coerceAtLeast(0) then
    // preselects "全部".
    controller.open(
        LabelPickerOptions(
            options = options.map { PickerItem(it, it) },
            indexes = listOf(selectedIndex),
            onResult = { result ->
                if (currentPickerKey(pickerKey) != "type") {
                    // A result arriving after another picker claimed the controller is dropped,
                    // and the key is cleared so it cannot linger.
                    setPickerKey(pickerKey, "")
                    return@LabelPickerOptions
                }
                val next = currentParam(paramState).copy(
                    type = when (result.label) {
                        "全部" -> ""
                        "客户售后记账" -> "到店记录"
                        else -> result.label
                    }
                )
                setParam(paramHolder, next)
                cachedSelectParam = next
                refresh(scope, paramHolder, listState, loadingState, refreshingState, conditionState, itemsState, allSelectedState, personState, flagState, startTextState, endTextState, dateVisibleState, param = next)
                setPickerKey(pickerKey, "")
            },
            onCancel = { setPickerKey(pickerKey, "") }
        )
    )
}

/**
 * Opens the contact selector with the current person preselected and "showAll" on. The pick comes
 * back through the named event and is applied by applyProposerPayload or applyApproverPayload.
 */
private fun openPersonSelector(
    paramState: State<SelectParam>,
    navigate: (String, Map<String, Any>) -> Unit,
    source: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    loadingState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    title: String,
    eventName: String,
    item: SelectPerson
) {
    // Snapshot the filter before leaving the page, so the current type and dates are kept while
    // the selector is open.
    cachedSelectParam = currentParam(paramState)
    navigateChild(
        navigate = navigate,
        source = source,
        listState = listState,
        itemsState = itemsState,
        paramHolder = paramHolder,
        conditionState = conditionState,
        loadingState = loadingState,
        personState = personState,
        route = "pages/book/common/selector_contact/selector_contact",
        payload = mapOf(
            "title" to title,
            "item" to item.toRouteMap(),
            "event" to eventName,
            "bookId" to bookService.bookId,
            "showAll" to true,
        )
    )
}

private fun applyProposerPayload(
    paramState: State<SelectParam>,
    paramHolder: MutableState<SelectParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    payload: Any?
) {
    // Picking the same proposer again (equal by ==) returns early, with no cache write and no
    // reload.
    val proposer = payload.toSelectPerson()
    if (proposer == currentParam(paramState).proposer) return
    val next = currentParam(paramState).copy(proposer = proposer)
    // Order is state, then cache, then refresh. refresh receives next directly instead of reading
    // paramState, so it never sees the old filter.
    setParam(paramHolder, next)
    cachedSelectParam = next
    refresh(scope, paramHolder, listState, loadingState, refreshingState, conditionState, itemsState, allSelectedState, personState, flagState, startTextState, endTextState, dateVisibleState, param = next)
}

private fun applyApproverPayload(
    paramState: State<SelectParam>,
    paramHolder: MutableState<SelectParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    payload: Any?
) {
    val approver = payload.toSelectPerson()
    // Same early return as for the proposer: an unchanged approver does not reload the list.
    if (approver == currentParam(paramState).approver) return
    val next = currentParam(paramState).copy(approver = approver)
    setParam(paramHolder, next)
    cachedSelectParam = next
    refresh(scope, paramHolder, listState, loadingState, refreshingState, conditionState, itemsState, allSelectedState, personState, flagState, startTextState, endTextState, dateVisibleState, param = next)
}

private fun onProposerClick(
    approverState: MutableState<Boolean>,
    paramState: State<SelectParam>,
    navigate: (String, Map<String, Any>) -> Unit,
    source: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    loadingState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>
) {
    // Only approvers may filter by proposer; others get a toast and stay on their own records. The
    // approver filter has no such check.
    if (!isApprover(approverState)) {
        Uni.showToast("您不是审批人，只能查看自己的报销")
        return
    }
    openPersonSelector(
        paramState = paramState,
        navigate = navigate,
        source = source,
        listState = listState,
        itemsState = itemsState,
        paramHolder = paramHolder,
        conditionState = conditionState,
        loadingState = loadingState,
        personState = personState,
        title = "选择申请人",
        eventName = "select-shenpi.proposer",
        item = currentParam(paramState).proposer
    )
}

private fun onApproverClick(
    paramState: State<SelectParam>,
    navigate: (String, Map<String, Any>) -> Unit,
    source: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    loadingState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>
) {
    openPersonSelector(
        paramState = paramState,
        navigate = navigate,
        source = source,
        listState = listState,
        itemsState = itemsState,
        paramHolder = paramHolder,
        conditionState = conditionState,
        loadingState = loadingState,
        personState = personState,
        title = "选择审批人",
        eventName = "select-shenpi.approver",
        item = currentParam(paramState).approver
    )
}

private fun openDatePicker(
    paramState: State<SelectParam>,
    dateIndex: MutableState<Int>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    index: Int
) {
    // Seeds both picker texts from the stored dates. activeField is 0 when opened from the start
    // button and 1 from the end button.
    val initial = resolvePickerDateRange(
        startText = currentParam(paramState).startDate,
        endText = currentParam(paramState).endDate,
        activeField = index
    )
    // Index and texts are set before the picker is shown, so it opens on the prepared range.
    setDateIndex(dateIndex, index)
    setStartText(startTextState, initial.first)
    setEndText(endTextState, initial.second)
    setDateVisible(dateVisibleState, true)
}

private fun onStartDateClick(
    paramState: State<SelectParam>,
    dateIndex: MutableState<Int>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>
) = openDatePicker(paramState, dateIndex, startTextState, endTextState, dateVisibleState, 0)

private fun onEndDateClick(
    paramState: State<SelectParam>,
    dateIndex: MutableState<Int>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>
) = openDatePicker(paramState, dateIndex, startTextState, endTextState, dateVisibleState, 1)

private fun onDateConfirm(
    paramState: State<SelectParam>,
    paramHolder: MutableState<SelectParam>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    pickerVisibleState: MutableState<Boolean>,
    result: DatePickerBothResult
) {
    // dateOrBlank is called with true for the start date and false for the end date.
    val next = currentParam(paramState).copy(
        startDate = result.startDate.dateOrBlank(true),
        endDate = result.endDate.dateOrBlank(false)
    )
    // For an unchanged range, the button texts are resynced from the current filter and the picker
    // closes, with no cache write or refresh. The resync is still needed because openDatePicker
    // overwrote the shared text states.
    if (next.startDate == currentParam(paramState).startDate && next.endDate == currentParam(paramState).endDate) {
        syncDateButtonText(paramHolder, startTextState, endTextState, currentParam(paramState))
        setDateVisible(dateVisibleState, false)
        return
    }
    setParam(paramHolder, next)
    cachedSelectParam = next
    // Texts come from next, the committed values, before the picker closes and the list reloads.
    syncDateButtonText(paramHolder, startTextState, endTextState, next)
    setDateVisible(dateVisibleState, false)
    refresh(scope, paramHolder, listState, loadingState, refreshingState, conditionState, itemsState, allSelectedState, personState, flagState, startTextState, endTextState, pickerVisibleState, param = next)
}

private fun toggleItem(
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    target: SelectListItem
) {
    // deleted is nullable, and only an explicit true blocks the toggle. The modal shows who
    // deleted the bill and when, and the selection is left unchanged.
    if (target.item.deleted == true) {
        Uni.showModal(
            title = "提示",
            content = "此账单已被删除\n删除人：${target.item.deleteInfo.name}\n删除日期：${target.item.deleteInfo.date}",
            showCancel = false
        )
        return
    }
    // Every item whose id matches the target flips its click flag. The all-selected flag is then
    // recomputed from the new list.
    val next = itemsOf(itemsState).map { item ->
        if (item.id == target.id) item.copy(click = !item.click) else item
    }
    setItems(itemsState, next)
    updateAllSelected(itemsState, allSelectedState, next)
}

private fun toggleAll(
    allSelectedState: MutableState<Boolean>,
    itemsState: MutableState<List<SelectListItem>>
) {
    // The flag drives the direction. When everything is selected, all items are cleared; otherwise
    // every item is marked.
    val nextClick = !isAllSelected(allSelectedState)
    val next = itemsOf(itemsState).map { it.copy(click = nextClick) }
    setItems(itemsState, next)
    updateAllSelected(itemsState, allSelectedState, next)
}

private fun onRefuseClick(
    ids: List<Long>,
    scope: CoroutineScope,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    sourcePageId: String,
    onApproveSuccessState: State<() -> Unit>
) {
    // With nothing selected, a toast is shown and no confirmation appears.
    if (ids.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }
    // The confirmation quotes the number of selected ids, for example "确定拒绝审批3笔吗？" for three
    // bills.
    Uni.showModal(
        title = "提示",
        content = "确定拒绝审批${ids.size}笔吗？",
        showCancel = true,
        confirmText = "确定拒绝",
        success = { result ->
            if (result.confirm) {
                scope.launch {
                }
            }
        }
    )
}

private fun onPassClick(
    ids: List<Long>,
    scope: CoroutineScope,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    sourcePageId: String,
    onApproveSuccessState: State<() -> Unit>
) {
    // Same guard as refuse: an empty selection only shows a toast.
    if (ids.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }
    Uni.showModal(
        title = "提示",
        content = "确定同意审批${ids.size}笔吗？",
        showCancel = true,
        confirmText = "确定同意",
        success = { result ->
            if (result.confirm) {
                scope.launch {
                }
            }
        }
    )
}
