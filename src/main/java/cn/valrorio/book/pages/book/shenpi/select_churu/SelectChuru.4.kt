package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 审批结果弹窗确认后，按需退出页面
private fun onApprovalResultModal(
    exitOnConfirm: Boolean,
    route: String,
    exitAction: State<() -> Unit>,
    modalResult: UniShowModalResult,
) {
    // The page exits only when the user confirms and the caller asked for an exit; a cancel always
    // leaves the page open.
    if (modalResult.confirm && exitOnConfirm) {
        exitPage(route, exitAction)
    }
}

private fun openTypePicker(
    pickerController: LabelPickerController,
    pickerField: MutableState<String>,
    param: MutableState<SelectChuruParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
) {
    val pickerOptions = listOf("全部", "入库申请", "出库申请")
    // This marks "type" as the open field; onFieldPicked only applies a pick while the mark is
    // still "type", and the mark is cleared on both pick and dismiss.
    pickerField.value = "type"
    // A blank type means no type filter, so it is shown as "全部", the reverse of the mapping in
    // onFieldPicked.
    val currentType = if (param.value.type.isNotBlank()) param.value.type else "全部"
    // indexOf gives -1 for a type that is not in the list, so the picker falls back to index 0,
    // which is "全部".
    val currentIndex = pickerOptions.indexOf(currentType).coerceAtLeast(0)

    pickerController.open(
        LabelPickerOptions(
            options = pickerOptions.map { typeText ->
                PickerItem(value = typeText, label = typeText)
            },
            initialIndexes = listOf(currentIndex),
            onFieldPicked = { pickerResult: PickerResult ->
                if (pickerField.value == "type") {
                    val label = pickerResult.label
                    // 选择“全部”时清空类型筛选
                    param.value = param.value.copy(type = if (label == "全部") "" else label)
                    // The list reloads on every type pick, even if the same type is picked again.
                    refresh(
                        scope,
                        listState,
                        loading,
                        hasMore,
                        condition,
                        items,
                        allSelected,
                        param,
                        ready,
                        startDateText,
                        endDateText,
                        dateChanged,
                        activeDateField,
                    )
                }
                pickerField.value = ""
            },
            onFieldDismiss = {
                pickerField.value = ""
            }
        )
    )
}

private fun openPersonSelector(
    navigate: (String, Map<String, Any>) -> Unit,
    route: String,
    listState: LazyListState,
    items: MutableState<List<SelectChuruListItem>>,
    param: MutableState<SelectChuruParam>,
    condition: MutableState<SelectChuruCondition>,
    loading: MutableState<Boolean>,
    title: String,
    signal: String,
    initialPerson: SelectChuruPerson,
) {
    // The signal is sent as "event", and it differs for the proposer and approver pickers; the
    // current person is passed so the selector can start from it.
    navigateChild(
        navigate,
        route,
        listState,
        items,
        param,
        condition,
        loading,
        "pages/book/common/selector_contact/selector_contact",
        mapOf(
            "title" to title,
            "item" to initialPerson.toRouteMap(),
            "event" to signal,
            "bookId" to bookService.bookId,
            "showAll" to true,
        ),
    )
}

private fun onProposerClick(
    isApprover: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    navigate: (String, Map<String, Any>) -> Unit,
    route: String,
    listState: LazyListState,
    items: MutableState<List<SelectChuruListItem>>,
    condition: MutableState<SelectChuruCondition>,
    loading: MutableState<Boolean>,
) {
    // 非审批人不能切换申请人
    if (!isApprover.value) {
        // A non-approver can never change the proposer filter; the approver picker has no such
        // check.
        Uni.showToast("您不是审批人，只能查看自己的报销")
        return
    }
    openPersonSelector(
        navigate,
        route,
        listState,
        items,
        param,
        condition,
        loading,
        "选择申请人",
        "select-churu.proposer",
        param.value.proposer,
    )
}

private fun onApproverClick(
    param: MutableState<SelectChuruParam>,
    navigate: (String, Map<String, Any>) -> Unit,
    route: String,
    listState: LazyListState,
    items: MutableState<List<SelectChuruListItem>>,
    condition: MutableState<SelectChuruCondition>,
    loading: MutableState<Boolean>,
) {
    openPersonSelector(
        navigate,
        route,
        listState,
        items,
        param,
        condition,
        loading,
        "选择审批人",
        "select-churu.approver",
        param.value.approver,
    )
}

private fun applyProposerPayload(
    param: MutableState<SelectChuruParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    payload: Any,
) {
    // If the picked person equals the current proposer by ==, the list is not reloaded.
    val selected = payload.toSelectChuruPerson()
    // 人员未变化时不刷新
    if (selected == param.value.proposer) return
    param.value = param.value.copy(proposer = selected)
    refresh(
        scope,
        listState,
        loading,
        hasMore,
        condition,
        items,
        allSelected,
        param,
        ready,
        startDateText,
        endDateText,
        dateChanged,
        activeDateField,
    )
}

private fun applyApproverPayload(
    param: MutableState<SelectChuruParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    payload: Any,
) {
    // If the picked person equals the current approver by ==, the list is not reloaded.
    val selected = payload.toSelectChuruPerson()
    // 人员未变化时不刷新
    if (selected == param.value.approver) return
    param.value = param.value.copy(approver = selected)
    refresh(
        scope,
        listState,
        loading,
        hasMore,
        condition,
        items,
        allSelected,
        param,
        ready,
        startDateText,
        endDateText,
        dateChanged,
        activeDateField,
    )
}

private fun openDatePicker(
    param: MutableState<SelectChuruParam>,
    activeDateField: MutableState<Int>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    datePickerVisible: MutableState<Boolean>,
    field: Int,
) {
    // Field 0 is the start date and 1 is the end date; activeDateField records which button opened
    // the picker.
    val (startVal, endVal) = resolvePickerDateRange(param.value.startDate, param.value.endDate, field)
    activeDateField.value = field
    pickerStartDate.value = startVal
    pickerEndDate.value = endVal
    datePickerVisible.value = true
}

private fun onStartDateClick(
    param: MutableState<SelectChuruParam>,
    activeDateField: MutableState<Int>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    datePickerVisible: MutableState<Boolean>,
) {
    openDatePicker(param, activeDateField, pickerStartDate, pickerEndDate, datePickerVisible, 0)
}

private fun onEndDateClick(
    param: MutableState<SelectChuruParam>,
    activeDateField: MutableState<Int>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    datePickerVisible: MutableState<Boolean>,
) {
    openDatePicker(param, activeDateField, pickerStartDate, pickerEndDate, datePickerVisible, 1)
}

private fun onDateConfirm(
    param: MutableState<SelectChuruParam>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    datePickerVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    result: DatePickerBothResult,
) {
    val newParam = param.value.copy(
        startDate = result.startDate.dateOrBlank(),
        endDate = result.endDate.dateOrBlank(),
    )
    // This is read after newParam is built but before param is replaced, so the two ranges can
    // still be compared.
    val oldParam = param.value
    // 日期未变化时只回显按钮文本，不刷新
    if (newParam.startDate == oldParam.startDate && newParam.endDate == oldParam.endDate) {
        // param.value still equals oldParam here, so only the button text is re-synced from the
        // unchanged range.
        syncDateButtonText(param, startDateText, endDateText, param.value)
        datePickerVisible.value = false
        return
    }
    // param must be replaced before refresh, which receives the param state.
    param.value = newParam
    syncDateButtonText(param, startDateText, endDateText, newParam)
    datePickerVisible.value = false
    refresh(
        scope,
        listState,
        loading,
        hasMore,
        condition,
        items,
        allSelected,
        param,
        ready,
        startDateText,
        endDateText,
        dateChanged,
        activeDateField,
    )
}

private fun toggleItem(
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    item: SelectChuruListItem,
) {
    // 已被删除
    if (item.item.deleted) {
        Uni.showModal(
            title = "提示",
            content = "此账单已被删除\n" +
                "删除人：${item.item.deleteInfo.name}\n" +
                "删除日期：${item.item.deleteInfo.date}",
            showCancel = false,
        )
        // A deleted bill can never be ticked; the modal shows who deleted it and when instead.
        return
    }
    // Only the item with a matching id is flipped; the all-selected flag is then worked out again
    // from the new list.
    val newItems = items.value.map {
        if (it.id == item.id) it.copy(click = !it.click) else it
    }
    items.value = newItems
    updateAllSelected(items, allSelected, newItems)
}

private fun toggleAll(
    allSelected: MutableState<Boolean>,
    items: MutableState<List<SelectChuruListItem>>,
) {
    // The new state is the inverse of the current all-selected flag, and every item gets that one
    // value.
    val newSelected = !allSelected.value
    val newItems = items.value.map {
        it.copy(click = newSelected)
    }
    items.value = newItems
    updateAllSelected(items, allSelected, newItems)
}

private fun onRefuseClick(
    selected: List<Long>,
    scope: CoroutineScope,
    items: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    allSelected: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    route: String,
    exitAction: State<() -> Unit>,
) {
    // With nothing selected, no modal opens and nothing is submitted.
    if (selected.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }
    Uni.showModal(
        title = "拒绝原因",
        content = "",
        showCancel = true,
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入拒绝原因",
        maxLength = 255,
    ) { res ->
        if (!res.confirm) return@showModal
        // The reason is trimmed, so a reason of only spaces is rejected; the input box already
        // caps it at 255 characters.
        val remark = res.content.trim()
        if (remark.isBlank()) {
            Uni.showToast("请输入拒绝原因")
            return@showModal
        }
        // Submission runs on scope so the modal callback returns at once; false is passed for a
        // refusal, along with the reason.
        scope.launch {
            submitApproval(
                items,
                loading,
                hasMore,
                condition,
                allSelected,
                param,
                ready,
                startDateText,
                endDateText,
                dateChanged,
                activeDateField,
                route,
                exitAction,
                false,
                remark,
            )
        }
    }
}

private fun onPassClick(
    selected: List<Long>,
    scope: CoroutineScope,
    items: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    allSelected: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    route: String,
    exitAction: State<() -> Unit>,
) {
    // With nothing selected, no confirm modal opens.
    if (selected.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }
    Uni.showModal(
        title = "提示",
        content = "确定同意吗？",
        showCancel = true,
        confirmText = "确定",
    ) { res ->
        onPassClickConfirm(
            scope,
            items,
            loading,
            hasMore,
            condition,
            allSelected,
            param,
            ready,
            startDateText,
            endDateText,
            dateChanged,
            activeDateField,
            route,
            exitAction,
            res,
        )
    }
}
