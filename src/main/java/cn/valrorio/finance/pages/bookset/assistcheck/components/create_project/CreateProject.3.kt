package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar
import kotlin.text.Regex

/**
 * Exactly 11 digits: a leading 1, then 3 to 9, then nine more digits.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

suspend fun saveProject(
    logger: Logger,
    state: MutableState<CreateProjectFormState>,
    function: () -> Unit
) {
    Uni.hideKeyboard()
    if (formStateOf(state).num.trim().isBlank()) {
        Uni.showToast("请填写编码")
        return
    }
    if (formStateOf(state).name.trim().isBlank()) {
        Uni.showToast("请填写名称")
        return
    }
    val userId = getUserService().getRuntimeUserId()
    // Falls back to the current bookset when the form carries none.
    val bsId = formStateOf(state).bsId.takeIf { it > 0L }
        ?: getBooksetManagerService().getCurrentBsId()
    // Missing user, bookset or type id returns silently, with no toast and no request; the loading
    // dialog has not been shown yet.
    if (userId <= 0L || bsId <= 0L || formStateOf(state).typeId <= 0L) {
        return
    }
    try {
        Uni.showLoading("正在保存...")
        // Only the request runs on the IO dispatcher; the toasts after it run on the caller's
        // context.
        val body = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "finance/assistcheck/edit",
                mapOf(
                    "uid" to userId,
                    "bsId" to bsId,
                    "typeId" to formStateOf(state).typeId,
                    "id" to formStateOf(state).id,
                    "props" to formStateOf(state).toSavePropsJson(),
                )
            )
        }
        if (body.responseCode() == 200) {
            Uni.showToast("保存成功")
            closeAfterSuccess(function, state)
        } else {
            // Uses the server's "msg" and falls back to a generic failure text.
            Uni.showToast(body["msg"].asString("保存失败"))
        }
    } catch (error: Exception) {
        logger.error("[AssistcheckCreateProject] save failed", error.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Runs on success, server error and exception alike, so the loading dialog opened inside
        // the try is always closed.
        Uni.hideLoading()
    }
}

private fun validatePhone(s: String) {
    val sequence: CharSequence = s
    // A blank phone passes. A bad number only shows a toast and never blocks saving.
    if (!sequence.isBlank() && !PHONE_REGEX.matches(sequence)) {
        Uni.showToast("请输入正确的客户手机号")
    }
}

private fun openDatePicker(
    controller: DatePickerController,
    s: String,
    function: (String) -> Unit
) {
    Uni.hideKeyboard()
    val year = Calendar.getInstance().get(Calendar.YEAR)
    controller.open.invoke(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            currentDate = s,
            minDate = "1949-01-01",
            maxDate = "$year-12-31",
            order = DatePickerSortOrder.DESC,
            dateFormat = "yyyy-MM-dd",
            onResult = { result ->
                function(result.label)
            }
        )
    )
}

fun onNumChanged(state: MutableState<CreateProjectFormState>, value: String) {
    // Input is cut to its first 9 characters.
    updateForm(state) { it.copy(num = value.take(9)) }
}

fun onNameChanged(state: MutableState<CreateProjectFormState>, value: String) {
    updateForm(state) { it.copy(name = value.take(9)) }
}

fun onEndDateChanged(state: MutableState<CreateProjectFormState>, value: String) {
    updateForm(state) { it.copy(endDate = value.take(9)) }
}

fun onRemarkChanged(state: MutableState<CreateProjectFormState>, value: String) {
    updateForm(state) { it.copy(remark = value.take(9)) }
}

fun onPhoneChanged(state: MutableState<CreateProjectFormState>, value: String) {
    // Non-digits are dropped and the value is capped at 11 characters, so pasted text with spaces
    // or dashes still fits.
    val next = value.filter { it.isDigit() }.take(11)
    updateForm(state) { it.copy(phone = next) }
    // Validate as soon as a full-length number has been typed.
    if (next.length == 11) {
        validatePhone(next)
    }
}

fun onPhoneDone(state: MutableState<CreateProjectFormState>) {
    validatePhone(formStateOf(state).phone)
}

fun onStartDateClick(state: MutableState<CreateProjectFormState>, controller: DatePickerController) {
    openDatePicker(controller, formStateOf(state).startDate) { value ->
        updateForm(state) { it.copy(startDate = value) }
    }
}

fun onCheckDateClick(state: MutableState<CreateProjectFormState>, controller: DatePickerController) {
    openDatePicker(controller, formStateOf(state).checkDate) { value ->
        updateForm(state) { it.copy(checkDate = value) }
    }
}
