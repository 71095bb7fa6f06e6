package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 3 of 8 of the create-department declarations. It covers saving the
// department, checking the phone number, opening the date pickers and the handlers that
// push field edits into the form state. The members below are declared in other parts and
// are used here:
// private fun formState(state: MutableState<CreateDepartmentFormState>): CreateDepartmentFormState
// private fun updateForm(state: MutableState<CreateDepartmentFormState>, update: (CreateDepartmentFormState) -> CreateDepartmentFormState)
// private suspend fun closeAfterSuccess(function: () -> Unit, state: MutableState<CreateDepartmentFormState>)
// fun updateRevocationDate(state: MutableState<CreateDepartmentFormState>, value: String)
// private fun toSavePropsJson(form: CreateDepartmentFormState): String
// private fun responseCode(map: Map<String, Any?>): Int
// private fun asString(value: Any?, defaultValue: String): String

private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

suspend fun saveDepartment(
    logger: Logger,
    state: MutableState<CreateDepartmentFormState>,
    close: () -> Unit,
) {
    Uni.hideKeyboard()
    if (formState(state).num.trim().isBlank()) {
        Uni.showToast("请填写编码")
        return
    }
    if (formState(state).name.trim().isBlank()) {
        Uni.showToast("请填写名称")
        return
    }

    val uid = userService.runtimeUserId
    // A form bsId of zero or less falls back to the current bookset.
    val bsId = formState(state).bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
    // Returns with no toast when the user, bookset or type id is not positive; the loading
    // indicator has not been shown yet.
    if (uid <= 0L || bsId <= 0L || formState(state).typeId <= 0L) return

    try {
        Uni.showLoading("正在保存...")
        // The form is read again inside the IO block, so edits made after the checks above are the
        // ones sent.
        val response = withContext(Dispatchers.IO) {
            val form = formState(state)
            httpManager.post(
                "finance/assistcheck/edit",
                mapOf(
                    "uid" to uid,
                    "bsId" to bsId,
                    "typeId" to form.typeId,
                    "id" to form.id,
                    "props" to toSavePropsJson(form),
                )
            )
        }
        if (responseCode(response) == 200) {
            Uni.showToast("保存成功")
            closeAfterSuccess(close, state)
        } else {
            // Shows the server's msg, or the fallback text when it is missing.
            Uni.showToast(asString(response["msg"], "保存失败"))
        }
    } catch (e: Exception) {
        logger.error("[AssistcheckCreateDepartment] save failed", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Runs after success, server error or exception, and only after closeAfterSuccess has
        // returned.
        Uni.hideLoading()
    }
}

private fun validatePhone(phone: String) {
    // A blank phone passes. A bad number only shows a toast; nothing is returned, so the caller is
    // not stopped.
    if (phone.isNotBlank() && !PHONE_REGEX.matches(phone)) {
        Uni.showToast("请输入正确的客户手机号")
    }
}

private fun openDatePicker(
    controller: DatePickerController,
    value: String,
    onSelect: (String) -> Unit,
) {
    Uni.hideKeyboard()
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            defaultValue = value,
            minDate = "1949-01-01",
            maxDate = "${Calendar.getInstance().get(Calendar.YEAR)}-12-31",
            sortOrder = DatePickerSortOrder.DESC,
            format = "yyyy-MM-dd",
            onConfirm = { result -> onSelect(result.label) },
        )
    )
}

fun updateNum(state: MutableState<CreateDepartmentFormState>, value: String) {
    // Cut to at most 9 characters; updateName and updateManager do the same.
    updateForm(state) { it.copy(num = value.take(9)) }
}

fun updateName(state: MutableState<CreateDepartmentFormState>, value: String) {
    updateForm(state) { it.copy(name = value.take(9)) }
}

fun updateManager(state: MutableState<CreateDepartmentFormState>, value: String) {
    updateForm(state) { it.copy(manager = value.take(9)) }
}

// Keeps only digits, at most 11, and checks the number once it is complete.
fun updatePhone(state: MutableState<CreateDepartmentFormState>, value: String) {
    // Filtering comes before the cut, so "138-0013-8000-9" becomes "13800138000".
    val phone = value.filter { it.isDigit() }.take(11)
    updateForm(state) { it.copy(phone = phone) }
    // Shorter numbers are not checked here; checkPhone covers them.
    if (phone.length == 11) {
        validatePhone(phone)
    }
}

fun checkPhone(state: MutableState<CreateDepartmentFormState>) {
    validatePhone(formState(state).phone)
}

fun pickEstablishDate(state: MutableState<CreateDepartmentFormState>, controller: DatePickerController) {
    openDatePicker(controller, formState(state).establishDate) { value -> updateEstablishDate(state, value) }
}

fun updateEstablishDate(state: MutableState<CreateDepartmentFormState>, value: String) {
    updateForm(state) { it.copy(establishDate = value) }
}

fun pickRevocationDate(state: MutableState<CreateDepartmentFormState>, controller: DatePickerController) {
    openDatePicker(controller, formState(state).revocationDate) { value -> updateRevocationDate(state, value) }
}
