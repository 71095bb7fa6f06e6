package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore

/**
 * No-op handlers with the same signatures as the callbacks, usable where no reaction is needed.
 */
private fun ignoreSoldShareBillsPayload(it: SoldSoldShareBillsPayload) = Unit

private fun ignoreBillsChangePayload(it: SoldBillsChangePayload) = Unit

private fun ignoreBill(it: Bill) = Unit

private fun ignoreFilterParams(it: SoldFilterParams) = Unit

private fun ignoreFlag(value: Boolean) = Unit

private fun ignoreUnit() = Unit

private fun ignoreSearch(name: String, params: Map<String, Any>) = Unit

/**
 * Thin accessors over the state holders; each read or write goes straight to value or intValue.
 */
private fun readKeyword(state: MutableState<String>): String = state.value

private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTargetId(state: MutableState<Long>): Long = state.value

private fun writeTargetId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableState<Long>): Long = state.value

private fun writeCount(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readQuery(state: MutableState<String>): String = state.value

private fun readFilter(state: MutableState<SoldFilterParams>): SoldFilterParams = state.value

private fun readCondition(state: MutableState<SoldCondition>): SoldCondition = state.value

private fun readBills(state: MutableState<List<Bill>>): List<Bill> = state.value

private fun readBillIds(state: MutableState<List<Long>>): List<Long> = state.value

private fun readPending(state: MutableState<Boolean>): Boolean = state.value

private fun writePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDone(state: MutableState<Boolean>): Boolean = state.value

private fun writeDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntCount(state: MutableIntState): Int = state.intValue

private fun readSerial(state: MutableState<Long>): Long = state.value

private fun writeSerial(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun writeReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReady(state: MutableState<Boolean>): Boolean = state.value

private fun readDatePicker(state: MutableState<DatePickerBothConfig?>): DatePickerBothConfig? = state.value

/**
 * Increments first and returns the new value, so from 0 the first serial is 1 and a value captured
 * earlier never equals a later one.
 */
private fun nextRequestSerial(state: MutableState<Long>): Long {
    writeSerial(state, readSerial(state) + 1L)
    return readSerial(state)
}

/**
 * Stores everything needed to rebuild the list on return, including the scroll index and pixel
 * offset of the first visible item.
 */
private fun saveReturnState(
    key: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    filterState: MutableState<SoldFilterParams>,
    conditionState: MutableState<SoldCondition>,
    billsState: MutableState<List<Bill>>,
    billIdsState: MutableState<List<Long>>,
    requestSerialState: MutableState<Long>,
    keywordState: MutableState<String>,
    doneState: MutableState<Boolean>,
    renderCountState: MutableIntState,
) {
    PageReturnStateStore.put(
        key,
        CommonSoldReturnSnapshot(
            commonSoldCopy(readFilter(filterState)),
            readCondition(conditionState),
            readBills(billsState).toList(),
            readBillIds(billIdsState).toList(),
            readSerial(requestSerialState),
            readQuery(keywordState),
            readDone(doneState),
            readIntCount(renderCountState),
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
        )
    )
}

private fun navigateChild(
    key: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    filterState: MutableState<SoldFilterParams>,
    conditionState: MutableState<SoldCondition>,
    billsState: MutableState<List<Bill>>,
    billIdsState: MutableState<List<Long>>,
    requestSerialState: MutableState<Long>,
    keywordState: MutableState<String>,
    doneState: MutableState<Boolean>,
    renderCountState: MutableIntState,
    searchCallbackState: androidx.compose.runtime.State<(String, Map<String, Any>) -> Unit>,
    pageName: String,
    activityArgs: Map<String, Any>,
) {
    // The snapshot must be saved before the search callback runs, otherwise the page left behind
    // has nothing to restore from.
    saveReturnState(
        key = key,
        listState = listState,
        filterState = filterState,
        conditionState = conditionState,
        billsState = billsState,
        billIdsState = billIdsState,
        requestSerialState = requestSerialState,
        keywordState = keywordState,
        doneState = doneState,
        renderCountState = renderCountState,
    )
    readSearchCallback(searchCallbackState)(pageName, activityArgs)
}

private fun showDatePickerBoth(
    datePickerState: MutableState<DatePickerBothConfig?>,
    pickerVisibleCallbackState: androidx.compose.runtime.State<(Boolean) -> Unit>,
    config: DatePickerBothConfig?,
) {
    writeDatePickerConfig(datePickerState, config)
    readPickerVisibleCallback(pickerVisibleCallbackState)(true)
}

/**
 * The default config is read when the call is made, before the state is cleared below.
 */
private fun hideDatePickerBoth(
    datePickerState: MutableState<DatePickerBothConfig?>,
    pickerVisibleCallbackState: androidx.compose.runtime.State<(Boolean) -> Unit>,
    config: DatePickerBothConfig? = readDatePicker(datePickerState),
) {
    // onHide runs while the config is still set; it is skipped when no picker config exists.
    config?.onHide?.invoke()
    writeDatePickerConfig(datePickerState, null)
    readPickerVisibleCallback(pickerVisibleCallbackState)(false)
}

private fun showLabelPicker(
    labelPickerController: LabelPickerController,
    pickerVisibleCallbackState: androidx.compose.runtime.State<(Boolean) -> Unit>,
    options: LabelPickerOptions,
) {
    // Both confirm and cancel are wrapped so visibility always goes back to false before the
    // caller's own handler runs.
    readPickerVisibleCallback(pickerVisibleCallbackState)(true)
    labelPickerController.open.invoke(
        options.copy(
            onConfirm = { result ->
                readPickerVisibleCallback(pickerVisibleCallbackState)(false)
                options.onConfirm?.invoke(result)
            },
            onCancel = {
                readPickerVisibleCallback(pickerVisibleCallbackState)(false)
                options.onCancel?.invoke()
            },
        )
    )
}

/**
 * Returns a pair of strings: the loading text first, then the end-of-list text, which changes with
 * nomoreInDate.
 */
private fun currentLoadingText(conditionState: MutableState<SoldCondition>): List<String> {
    return if (!readCondition(conditionState).nomoreInDate) {
        listOf("正在拼命拉取...", "-- 没有更多了 以上是日期范围内的所有车辆 --")
    } else {
        listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有车辆 --")
    }
}

/**
 * The count defaults to the current bill list size, but callers may pass a different render count.
 */
private fun emitBillsChange(
    billsState: MutableState<List<Bill>>,
    billsChangeCallbackState: androidx.compose.runtime.State<(SoldBillsChangePayload) -> Unit>,
    renderCount: Int = readBills(billsState).size,
) {
    readBillsChangeCallback(billsChangeCallbackState)(
        SoldBillsChangePayload(
            count = renderCount,
        )
    )
}

private fun emitSoldParamChange(
    filterCallbackState: androidx.compose.runtime.State<(SoldFilterParams) -> Unit>,
    filterState: MutableState<SoldFilterParams>,
) {
    readFilterCallback(filterCallbackState)(commonSoldCopy(readFilter(filterState)))
}

private fun emitShareList(
    billsState: MutableState<List<Bill>>,
    billIdsState: MutableState<List<Long>>,
    shareBillsCallbackState: androidx.compose.runtime.State<(SoldSoldShareBillsPayload) -> Unit>,
    bills: List<Bill> = readBills(billsState),
    billIds: List<Long> = readBillIds(billIdsState),
) {
    // Only bills whose billId is selected are shared, in bill-list order; selected ids with no
    // matching bill are dropped.
    val payload = SoldSoldShareBillsPayload(
        list = bills.filter { billIds.contains(it.billId) },
    )
    readShareCallback(shareBillsCallbackState)(payload)
    // The same payload is also broadcast as an event, so both listeners receive identical type and
    // list.
    EventUtil.fire(
        "sharebills-list",
        mapOf(
            "type" to payload.type,
            "list" to payload.list,
        )
    )
}

/**
 * Preselects the remote target bill at most once per done flag.
 */
private fun applyInitialTargetSelection(
    isInitialSelectionDoneState: MutableState<Boolean>,
    enabledState: MutableState<Boolean>,
    visibleState: MutableState<Boolean>,
    remoteTargetState: MutableState<Long>,
    billIdsState: MutableState<List<Long>>,
    billsState: MutableState<List<Bill>>,
    shareBillsCallbackState: androidx.compose.runtime.State<(SoldSoldShareBillsPayload) -> Unit>,
    bills: List<Bill>,
) {
    if (readReady(isInitialSelectionDoneState)) return
    // These early returns leave the done flag unset, so the selection is retried on a later call.
    // A target id of -1 means there is no target.
    if (!readEnabled(enabledState) || readVisible(visibleState) || readTargetId(remoteTargetState) == -1L) return
    // If the target is not in this batch, nothing is selected.
    if (bills.any { it.billId == readTargetId(remoteTargetState) }) {
        writeBillIds(billIdsState, listOf(readTargetId(remoteTargetState)))
        emitShareList(
            billsState = billsState,
            billIdsState = billIdsState,
            shareBillsCallbackState = shareBillsCallbackState,
            bills = bills,
            billIds = listOf(readTargetId(remoteTargetState)),
        )
    }
    // Marked done even when the target was not found, so later batches that contain it are not
    // preselected.
    writeReady(isInitialSelectionDoneState, true)
}
