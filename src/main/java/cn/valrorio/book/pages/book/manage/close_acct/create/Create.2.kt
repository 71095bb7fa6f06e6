package cn.valrorio.book.pages.book.manage.close_acct.create

import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun selectedRange(
    state: MutableState<CloseAcctInfoState>,
    type: CloseAcctPickerType
): CloseDateRange {
    // The START and END picker types of one category share a single range.
    return when (type) {
        CloseAcctPickerType.STOCK_START, CloseAcctPickerType.STOCK_END -> state.value.stock
        CloseAcctPickerType.SOLD_START, CloseAcctPickerType.SOLD_END -> state.value.sold
        CloseAcctPickerType.DAILY_START, CloseAcctPickerType.DAILY_END -> state.value.daily
    }
}

private fun resolvePickerDateType(type: CloseAcctPickerType): String {
    return when (type) {
        CloseAcctPickerType.STOCK_START, CloseAcctPickerType.STOCK_END -> "库存车辆"
        CloseAcctPickerType.SOLD_START, CloseAcctPickerType.SOLD_END -> "已售车辆"
        CloseAcctPickerType.DAILY_START, CloseAcctPickerType.DAILY_END -> "日常记账"
    }
}

/**
 * Turns slashes into dashes, so " yyyy/MM/dd " becomes "yyyy-MM-dd". A blank value, or one
 * containing "----", is replaced by the fallback.
 */
private fun resolvePickerDate(value: String, fallback: String): String {
    val normalized = value.trim().replace('/', '-')
    return if (normalized.isBlank() || normalized.contains("----")) fallback else normalized
}

private fun openDate(
    state: MutableState<CloseAcctInfoState>,
    pickerType: MutableState<String>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    pickerIndex: MutableIntState,
    pickerOpen: MutableState<Boolean>,
    type: CloseAcctPickerType
) {
    val range = selectedRange(state, type)
    val today = LocalDate.now().toString()
    // Fallback chain: a missing end date becomes today, a missing start date becomes the end date,
    // and a missing end date then takes the start date. The picker therefore always opens on two
    // real dates.
    val fallbackDate = resolvePickerDate(range.edate, today)
    var nextStartDate = resolvePickerDate(range.sdate, fallbackDate)
    var nextEndDate = resolvePickerDate(range.edate, nextStartDate)
    // Index 1 marks the end field and index 0 the start field. confirmDatePickerBoth reads this
    // index again to decide which side wins on an inverted range.
    val nextIndex = when (type) {
        CloseAcctPickerType.STOCK_END,
        CloseAcctPickerType.SOLD_END,
        CloseAcctPickerType.DAILY_END -> 1

        else -> 0
    }

    // Strings are compared, not dates; this orders correctly only for zero-padded yyyy-MM-dd, the
    // form produced by resolvePickerDate and LocalDate.toString. On an inverted range the side
    // being opened keeps its value and the other side is moved to match.
    if (nextStartDate > nextEndDate) {
        if (nextIndex == 1) {
            nextStartDate = nextEndDate
        } else {
            nextEndDate = nextStartDate
        }
    }

    pickerType.value = resolvePickerDateType(type)
    pickerStartDate.value = nextStartDate
    pickerEndDate.value = nextEndDate
    pickerIndex.intValue = nextIndex
    Uni.hideKeyboard()
    pickerOpen.value = true
}

private fun confirmDatePickerBoth(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickerIndex: MutableIntState,
    pickerType: MutableState<String>,
    state: MutableState<CloseAcctInfoState>,
    result: DatePickerBothResult
) {
    // A blank result keeps the dates the picker opened with. The range is then ordered the same
    // way openDate orders it.
    var nextStartDate = resolvePickerDate(result.startDate, startDateState.value)
    var nextEndDate = resolvePickerDate(result.endDate, endDateState.value)
    if (nextStartDate > nextEndDate) {
        if (pickerIndex.intValue == 1) {
            nextStartDate = nextEndDate
        } else {
            nextEndDate = nextStartDate
        }
    }

    val nextRange = CloseDateRange(
        sdate = nextStartDate,
        edate = nextEndDate
    )
    // These labels must match the strings from resolvePickerDateType exactly. Any label that
    // matches neither is written to daily.
    when (pickerType.value) {
        "库存车辆" -> state.value = state.value.copy(stock = nextRange)
        "已售车辆" -> state.value = state.value.copy(sold = nextRange)
        else -> state.value = state.value.copy(daily = nextRange)
    }
}

fun payload(
    bookId: MutableLongState,
    state: MutableState<CloseAcctInfoState>
): Map<String, Any> {
    return mapOf(
        "userId" to getUserService().user.userId,
        "bookId" to bookId.longValue,
        "info" to state.value.toPayload()
    )
}

private fun runRequest(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit,
    state: MutableState<CloseAcctInfoState>,
    apiPath: String,
    successText: String
) {
    // Ignores taps while a request is running. saving stays true through the success delay, so the
    // page cannot be submitted twice before leaving.
    if (saving.value) return

    // Ids of zero or below are rejected before any network call.
    if (getUserService().user.userId <= 0 || bookId.longValue <= 0) {
        Uni.showFailToast("用户或账本信息异常，请稍后重试")
        return
    }

    scope.launch {
        saving.value = true
        Uni.showLoading("正在处理...")

        try {
            val resp = withContext(Dispatchers.IO) {
                requestCloseAcct(
                    apiPath = apiPath,
                    bookId = bookId,
                    state = state
                )
            }

            // Loading is hidden before any toast is shown, on both the success path and the
            // exception path.
            Uni.hideLoading()

            // Any code other than 200 shows the server message, or "操作失败" if there is none. The
            // page stays open, and finally still clears saving.
            if (resp.responseCode() != 200) {
                Uni.showFailToast(resp.responseMessage("操作失败"))
                return@launch
            }

            Uni.showSuccessToast(successText)
            // Waits one second so the success toast is seen before onBack leaves the page.
            delay(1000)
            onBack()
        } catch (e: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常")
        } finally {
            saving.value = false
        }
    }
}

private fun confirmUnseal(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit,
    state: MutableState<CloseAcctInfoState>
) {
    Uni.hideKeyboard()
    Uni.showModal(
        title = "提示",
        content = "确定解封吗？\n解封之后账本内有权限的成员将可以修改/删除相应信息。",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        success = { result ->
            onUnsealResult(scope, saving, bookId, onBack, state, result)
            Unit
        }
    )
}

fun onUnsealResult(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit,
    state: MutableState<CloseAcctInfoState>,
    result: UniShowModalResult
) {
    // Cancelling the modal sends no request.
    if (!result.confirm) return
    runRequest(
        scope = scope,
        saving = saving,
        bookId = bookId,
        onBack = onBack,
        state = state,
        apiPath = "v3/book/closed-acct/del",
        successText = "已解封"
    )
}

private fun confirmSave(
    state: MutableState<CloseAcctInfoState>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit
) {
    Uni.hideKeyboard()
    // A blank message means the form is valid.
    val validationMessage = state.value.validationMessage()
    if (validationMessage.isNotBlank()) {
        Uni.showToast(validationMessage)
        return
    }

    // A non-blank id means the record already exists. The id is read once, before the modal, so
    // the prompt text, apiPath and successText always agree.
    val isUpdate = state.value.id.isNotBlank()
    Uni.showModal(
        title = "提示",
        content = if (isUpdate) "确定修改封账吗？" else "确定新建封账吗？",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        success = { result ->
            onSaveResult(
                apiPath = if (isUpdate) "v3/book/closed-acct/upt" else "v3/book/closed-acct/add",
                successText = if (isUpdate) "修改成功" else "新建成功",
                scope = scope,
                saving = saving,
                bookId = bookId,
                onBack = onBack,
                state = state,
                result = result
            )
            Unit
        }
    )
}

fun onSaveResult(
    apiPath: String,
    successText: String,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit,
    state: MutableState<CloseAcctInfoState>,
    result: UniShowModalResult
) {
    // Cancelling the modal sends no request.
    if (!result.confirm) return
    runRequest(
        scope = scope,
        saving = saving,
        bookId = bookId,
        onBack = onBack,
        state = state,
        apiPath = apiPath,
        successText = successText
    )
}

fun onRemarkChanged(
    state: MutableState<CloseAcctInfoState>,
    value: String
) {
    state.value = state.value.copy(remark = value)
}

fun onDailyStartClick(
    state: MutableState<CloseAcctInfoState>,
    pickerType: MutableState<String>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    pickerIndex: MutableIntState,
    pickerOpen: MutableState<Boolean>
) {
    openDate(
        state = state,
        pickerType = pickerType,
        pickerStartDate = pickerStartDate,
        pickerEndDate = pickerEndDate,
        pickerIndex = pickerIndex,
        pickerOpen = pickerOpen,
        type = CloseAcctPickerType.DAILY_START
    )
}

fun onDailyEndClick(
    state: MutableState<CloseAcctInfoState>,
    pickerType: MutableState<String>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    pickerIndex: MutableIntState,
    pickerOpen: MutableState<Boolean>
) {
    openDate(
        state = state,
        pickerType = pickerType,
        pickerStartDate = pickerStartDate,
        pickerEndDate = pickerEndDate,
        pickerIndex = pickerIndex,
        pickerOpen = pickerOpen,
        type = CloseAcctPickerType.DAILY_END
    )
}

fun doNothing() {
}

fun ignoreChange(key: String, value: Map<String, Any?>) {
}

private fun readBookId(state: MutableLongState): Long = state.longValue
private fun readInfo(state: MutableState<CloseAcctInfoState>): CloseAcctInfoState = state.value
private fun readPickerOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setPickerOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPickerType(state: MutableState<String>): String = state.value
private fun setPickerType(state: MutableState<String>, value: String) { state.value = value }
private fun readStartDate(state: MutableState<String>): String = state.value
private fun setStartDate(state: MutableState<String>, value: String) { state.value = value }
private fun readEndDate(state: MutableState<String>): String = state.value
private fun setEndDate(state: MutableState<String>, value: String) { state.value = value }
private fun readPickerIndex(state: MutableIntState): Int = state.intValue
private fun setPickerIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setInfo(state: MutableState<CloseAcctInfoState>, value: CloseAcctInfoState) { state.value = value }
