package cn.valrorio.book.pages.book.manage.export.investment

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun noOp() {
}

@Suppress("UNUSED_PARAMETER")
private fun ignoreEvent(name: String, payload: Map<String, Any?>) {
}

private fun getRouteState(state: MutableState<InvestmentExportRouteState>): InvestmentExportRouteState = state.value

private fun getBookId(state: MutableLongState): Long = state.longValue

private fun getGroupName(state: MutableState<String>): String = state.value

private fun getDateType(state: MutableState<String>): String = state.value

private fun getStartDate(state: MutableState<String>): String = state.value

private fun getEndDate(state: MutableState<String>): String = state.value

private fun getAccount(state: MutableState<String>): String = state.value

private fun getPayTypes(state: MutableState<List<String>>): List<String> = state.value

private fun getLastExportAt(state: MutableLongState): Long = state.longValue

private fun getDateField(state: MutableState<DateField>): DateField = state.value

private fun loadPayTypes(
    scope: CoroutineScope,
    bookIdState: MutableLongState,
    payTypesState: MutableState<List<String>>,
    log: Logger,
    accountState: MutableState<String>,
    targetBookId: Long = getBookId(bookIdState)
) {
    val userId = getUserService().user.userId
    // Without a signed-in user or a book there is nothing to query, so the list is cleared and no
    // request is made.
    if (userId <= 0L || targetBookId <= 0L) {
        setPayTypes(payTypesState, emptyList())
        return
    }
    scope.launch {
        try {
            // The request runs on the IO dispatcher and the result is applied back on the caller's
            // scope.
            val res: Map<String, Any?> = withContext(Dispatchers.IO) {
                Uni.request(
                    "/addbooks/getpaytype",
                    mapOf("user_id" to userId, "addbook_id" to targetBookId)
                ).data()
            }
            if (res.responseCode() == 200) {
                setPayTypes(payTypesState, res["data"].asStringList())
                // Fall back to "all" when the selected account is no longer offered
                if (getAccount(accountState) != "\u5168\u90e8" && getAccount(accountState) !in getPayTypes(payTypesState)) {
                    setAccount(accountState, "\u5168\u90e8")
                }
            } else {
                log.error("[BookManageExportInvestment] load pay types failed", res.responseMsg(""))
            }
        } catch (e: Throwable) {
            log.error("[BookManageExportInvestment] load pay types failed", e.message.orEmpty())
        }
    }
}

private fun openAccountPicker(
    labelPicker: LabelPickerController,
    payTypesState: MutableState<List<String>>,
    accountState: MutableState<String>
) {
    // The fixed entry is always at index 0, ahead of the loaded pay types.
    val accountItems = listOf(PickerItem("\u5168\u90e8", "\u5168\u90e8")) + getPayTypes(payTypesState).map { PickerItem(it, it) }
    labelPicker.open(
        LabelPickerOptions(
            columns = accountItems,
            initialIndices = listOf(accountItems.indexOfFirst { it.label == getAccount(accountState) }.let { index -> if (index < 0) 0 else index }),
            onConfirm = { item ->
                setAccount(accountState, item.label)
            }
        )
    )
}

/**
 * Any value other than the first literal switches to the first literal.
 */
private fun toggleDateType(dateTypeState: MutableState<String>) {
    setDateType(
        dateTypeState,
        if (getDateType(dateTypeState) == "\u8bb0\u8d26\u65e5\u671f") "\u6536\u4ed8\u6b3e\u65e5\u671f" else "\u8bb0\u8d26\u65e5\u671f"
    )
}

// Applies a picked date to one end of the range, keeping the range ordered and at most about a year long.
private fun adjustRange(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    field: DateField,
    next: String
) {
    // A malformed or unparsable pick is ignored, leaving both ends unchanged.
    if (!next.isIsoDate()) return
    val nextDate = next.toLocalDateOrNull() ?: return
    // A bound that doesn't parse defaults to the picked date, so the comparison below never moves
    // the other end.
    val currentStart = getStartDate(startDateState).toLocalDateOrNull() ?: nextDate
    val currentEnd = getEndDate(endDateState).toLocalDateOrNull() ?: nextDate
    if (field == DateField.START) {
        setStartDate(startDateState, next)
        // A start past the end pushes the end to that month's end, e.g. end 2024-03-10 and start
        // 2024-05-20 gives end 2024-05-31.
        setEndDate(endDateState, if (nextDate.isAfter(currentEnd)) next.monthEnd() else getEndDate(endDateState))
        // The 366-day cap leaves room for a leap year; beyond it the end is clamped to one year
        // after the start.
        if (daysBetween(getStartDate(startDateState), getEndDate(endDateState)) > 366L) {
            Uni.showToast("\u6bcf\u6279\u6700\u591a\u9009\u62e9\u4e00\u5e74\u65e5\u671f\u8303\u56f4\uff01")
            setEndDate(endDateState, nextDate.plusYears(1).toDateText())
            return
        }
    } else {
        setEndDate(endDateState, next)
        setStartDate(startDateState, if (nextDate.isBefore(currentStart)) next.monthStart() else getStartDate(startDateState))
        if (daysBetween(getStartDate(startDateState), getEndDate(endDateState)) > 366L) {
            Uni.showToast("\u6bcf\u6279\u6700\u591a\u9009\u62e9\u4e00\u5e74\u65e5\u671f\u8303\u56f4\uff01")
            setStartDate(startDateState, nextDate.minusYears(1).toDateText())
        }
    }
}

private fun openDatePicker(
    datePicker: DatePickerController,
    dateFieldState: MutableState<DateField>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    field: DateField
) {
    Uni.hideKeyboard()
    // The field is stored before opening, and confirm reads it at that time rather than using the
    // parameter.
    setDateField(dateFieldState, field)
    val today = LocalDate.now()
    datePicker.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = if (field == DateField.START) getStartDate(startDateState) else getEndDate(endDateState),
            minDate = "1999-01-01",
            maxDate = "${today.year + 1}-12-31",
            onConfirm = { picker ->
                adjustRange(startDateState, endDateState, getDateField(dateFieldState), picker.label.take(10))
            }
        )
    )
}
