/*
 * Handles user actions on a staff form kept in a shared MutableState. The field handlers write
 * truncated values back through updateForm, and the date picker helper returns the chosen label
 * through a callback. saveStaff checks the required fields and resolves the user and bookset ids.
 * It then posts the form on the IO dispatcher and calls closeAfterSuccess when the response code
 * is 200. The loading indicator shown before the request is hidden in a finally block, so it
 * closes on success, failure or cancellation.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar

/**
 * Matches exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more digits, so
 * "13812345678" matches and "12812345678" does not.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

suspend fun saveStaff(
    logger: Logger,
    formState: MutableState<CreateStaffFormState>,
    onSaved: () -> Unit
) {
    Uni.hideKeyboard()
    // Code and name are checked in this order, so only the first empty field gets a toast.
    if (readForm(formState).num.trim().isBlank()) {
        Uni.showToast("请填写编码")
        return
    }
    if (readForm(formState).name.trim().isBlank()) {
        Uni.showToast("请填写名称")
        return
    }
    val userId = userService.getRuntimeUserId()
    // Fall back to the current bookset when the form has no valid one
    val selectedBsId = readForm(formState).bsId.takeIf { it > 0 } ?: booksetManagerService.getCurrentBsId()
    // A missing user, bookset or type id returns silently, before any loading indicator appears;
    // for example, form bsId 0 with a current bookset of 0 gives selectedBsId 0 and stops here.
    if (userId <= 0L || selectedBsId <= 0L || readForm(formState).typeId <= 0L) {
        return
    }

    try {
        Uni.showLoading("正在保存...")
        // Only the request runs on the IO dispatcher; the toasts and closeAfterSuccess below run
        // back on the caller's context.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/assistcheck/edit",
                mapOf(
                    "uid" to userId,
                    "bsId" to selectedBsId,
                    "typeId" to readForm(formState).typeId,
                    "id" to readForm(formState).id,
                    "props" to readForm(formState).toSavePropsJson()
                )
            )
        }
        if (response.responseCode() == 200) {
            Uni.showToast("保存成功")
            closeAfterSuccess(onSaved, formState)
        } else {
            Uni.showToast(response["msg"].asString("保存失败"))
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.error("[AssistcheckCreateStaff] save failed", error.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * This only shows a warning and returns nothing, so callers cannot block on it; blank input passes
 * without a toast.
 */
internal fun validatePhone(phone: String) {
    if (phone.isNotBlank() && !PHONE_REGEX.matches(phone)) {
        Uni.showToast("请输入正确的客户手机号")
    }
}

internal fun openDatePicker(
    controller: DatePickerController,
    currentValue: String,
    onValueChange: (String) -> Unit
) {
    Uni.hideKeyboard()
    // Read from the device clock, so the selectable range ends on December 31 of the current year.
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = currentValue,
            start = "1949-01-01",
            end = "$currentYear-12-31",
            sortOrder = DatePickerSortOrder.DESC,
            format = "yyyy-MM-dd",
            onConfirm = { result -> onValueChange(result.label) }
        )
    )
}

internal fun onNumChanged(formState: MutableState<CreateStaffFormState>, value: String) {
    // Longer input is cut rather than rejected: a 12-character paste keeps its first 9 characters,
    // as in the other text handlers below.
    updateForm(formState) { current -> current.copy(num = value.take(9)) }
}

internal fun onNameChanged(formState: MutableState<CreateStaffFormState>, value: String) {
    updateForm(formState) { current -> current.copy(name = value.take(9)) }
}

internal fun onSexToggled(formState: MutableState<CreateStaffFormState>) {
    Uni.hideKeyboard()
    // Any value other than the first literal, including an empty one, becomes that first literal,
    // so each toggle ends on one of the two values.
    updateForm(formState) { current -> current.copy(sex = if (current.sex == "男") "女" else "男") }
}

internal fun onContactChanged(formState: MutableState<CreateStaffFormState>, value: String) {
    updateForm(formState) { current -> current.copy(departmentCode = value.take(9)) }
}

internal fun onAddressChanged(formState: MutableState<CreateStaffFormState>, value: String) {
    updateForm(formState) { current -> current.copy(departmentName = value.take(9)) }
}

internal fun onRemarkChanged(formState: MutableState<CreateStaffFormState>, value: String) {
    updateForm(formState) { current -> current.copy(job = value.take(9)) }
}

internal fun onMemoChanged(formState: MutableState<CreateStaffFormState>, value: String) {
    updateForm(formState) { current -> current.copy(post = value.take(9)) }
}
