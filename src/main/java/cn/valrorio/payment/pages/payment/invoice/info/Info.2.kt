package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.InfoInvoiceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Invoice info page helpers: the province and type pickers, the field update handlers,
// input validation and submission.

// No-op callback.
private fun InvoiceInfoPage_lambda_1_lambda_0() = Unit

// Reads the current invoice info held by the page state.
private fun InvoiceInfoPage_lambda_12(state: MutableState<InfoInvoiceInfo>): InfoInvoiceInfo = state.value

private fun InvoiceInfoPage_hideKeyboard(manager: FocusManager) {
    manager.clearFocus()
    Uni.hideKeyboard()
}

private fun InvoiceInfoPage_openProvincePicker(
    list: List<PickerItem>,
    controller: LabelPickerController,
    focusManager: FocusManager,
    state: MutableState<InfoInvoiceInfo>,
) {
    // The keyboard is dismissed before the picker opens.
    InvoiceInfoPage_hideKeyboard(focusManager)
    // No matching label gives -1, and the picker then opens on the first row.
    val index = list.indexOfFirst { item -> item.label == InvoiceInfoPage_lambda_12(state).province }
    controller.open(
        LabelPickerOptions(
            columns = list,
            initialIndex = listOf(if (index >= 0) index else 0),
            onConfirm = { result ->
                val current = result.index.firstOrNull()
                list.getOrNull(current ?: 0)?.let { item ->
                    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(province = item.label))
                }
            },
        ),
    )
}

private fun InvoiceInfoPage_openTypePicker(
    ref: LabelPickerController,
    list: List<PickerItem>,
    manager: FocusManager,
    state: MutableState<InfoInvoiceInfo>,
) {
    InvoiceInfoPage_hideKeyboard(manager)
    // Only type 1 selects row 1; every other type opens on row 0, so this relies on the list
    // order.
    val index = if (InvoiceInfoPage_lambda_12(state).type == 1) 1 else 0
    ref.open(
        LabelPickerOptions(
            columns = list,
            initialIndex = listOf(index),
            onConfirm = { result ->
                val value = result.index.firstOrNull() ?: 0
                val selected = list.getOrNull(value)
                InvoiceInfoPage_lambda_13(
                    state,
                    InvoiceInfoPage_lambda_12(state).copy(type = selected?.value?.toIntOrNull() ?: 0),
                )
            },
        ),
    )
}

/**
 * Checks run in a fixed order and stop at the first failure, so only one toast shows per attempt.
 * Trimming makes whitespace-only input count as empty, but the stored values are never trimmed.
 */
private fun InvoiceInfoPage_canSubmit(state: MutableState<InfoInvoiceInfo>): Boolean = when {
    InvoiceInfoPage_lambda_12(state).name.trim().isEmpty() -> {
        Uni.showToast("请填写企业名称")
        false
    }

    InvoiceInfoPage_lambda_12(state).taxNo.trim().isEmpty() -> {
        Uni.showToast("请填写企业税号")
        false
    }

    InvoiceInfoPage_lambda_12(state).bank.trim().isEmpty() -> {
        Uni.showToast("请填写开户银行")
        false
    }

    InvoiceInfoPage_lambda_12(state).bankNumber.trim().isEmpty() -> {
        Uni.showToast("请填写开户账号")
        false
    }

    InvoiceInfoPage_lambda_12(state).email.trim().isEmpty() -> {
        Uni.showToast("请填写企业对接人邮箱")
        false
    }

    InvoiceInfoPage_lambda_12(state).province.trim().isEmpty() -> {
        Uni.showToast("请选择纳税省份")
        false
    }

    InvoiceInfoPage_lambda_12(state).phone.trim().isEmpty() -> {
        Uni.showToast("请填写企业联系人电话")
        false
    }

    // The receiver phone, receiver name and address are required only when isUk is set.
    InvoiceInfoPage_lambda_12(state).isUk && InvoiceInfoPage_lambda_12(state).contactPhone.trim().isEmpty() -> {
        Uni.showToast("请填写收货人电话")
        false
    }

    InvoiceInfoPage_lambda_12(state).isUk && InvoiceInfoPage_lambda_12(state).contactName.trim().isEmpty() -> {
        Uni.showToast("请填写收货人姓名")
        false
    }

    InvoiceInfoPage_lambda_12(state).isUk && InvoiceInfoPage_lambda_12(state).address.trim().isEmpty() -> {
        Uni.showToast("请填写接收开票宝硬件地址")
        false
    }

    else -> true
}

private fun InvoiceInfoPage_onSubmit(
    scope: CoroutineScope,
    focusManager: FocusManager,
    state: MutableState<InfoInvoiceInfo>,
    onSaved: () -> Unit,
) {
    InvoiceInfoPage_hideKeyboard(focusManager)
    // The click guard runs before validation, so a refused tap shows no validation toast.
    if (!Uni.guardClick(key = "invoice_info_submit")) return
    if (!InvoiceInfoPage_canSubmit(state)) return

    // Any id of zero or below is rejected before the request starts. The id is read again inside
    // the coroutine rather than reusing this checked value.
    val userId = getUserService().runtimeUserId
    if (userId <= 0L) {
        Uni.showToast("用户信息异常")
        return
    }

    scope.launch {
        Uni.showLoading(title = "请稍后")
        val result = withContext(Dispatchers.IO) {
            InvoiceService.applyInvoiceInfo(InvoiceInfoPage_lambda_12(state).toApplyMap(getUserService().runtimeUserId))
        }
        Uni.hideLoading()
        if (!result.success) {
            Uni.showFailToast(result.message.ifBlank { "提交失败" })
            return@launch
        }

        // Fires only after a successful request. The payload is rebuilt from the state as it is
        // now, so edits made while the request was running are included.
        EventUtil.fireSticky(
            "invoice.info.updated",
            InvoiceInfoPage_lambda_12(state).toApplyMap(getUserService().runtimeUserId),
        )
        Uni.showSuccessToast("提交成功")

        // onSaved runs one second after the success toast. The delay is cancellable, so it never
        // runs if the scope is cancelled first.
        delay(1000)
        onSaved()
    }
}

private fun InvoiceInfoPage_lambda_52_lambda_22_lambda_21(scope: CoroutineScope, focusManager: FocusManager, state: MutableState<InfoInvoiceInfo>, onSaved: () -> Unit) = InvoiceInfoPage_onSubmit(scope, focusManager, state, onSaved)

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_24_lambda_23(state: MutableState<InfoInvoiceInfo>, v: String) {
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(name = v))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_26_lambda_25(state: MutableState<InfoInvoiceInfo>, v: String) {
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(taxNo = v))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_28_lambda_27(state: MutableState<InfoInvoiceInfo>, v: String) {
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(bank = v))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_30_lambda_29(state: MutableState<InfoInvoiceInfo>, v: String) {
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(bankNumber = v))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_32_lambda_31(state: MutableState<InfoInvoiceInfo>, v: String) {
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(email = v))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_35_lambda_34(provinceItems: List<PickerItem>, pickerRef: LabelPickerController, focusManager: FocusManager, state: MutableState<InfoInvoiceInfo>) = InvoiceInfoPage_openProvincePicker(provinceItems, pickerRef, focusManager, state)

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_37_lambda_36(pickerRef: LabelPickerController, typeItems: List<PickerItem>, focusManager: FocusManager, state: MutableState<InfoInvoiceInfo>) = InvoiceInfoPage_openTypePicker(pickerRef, typeItems, focusManager, state)

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_39_lambda_38(state: MutableState<InfoInvoiceInfo>, v: String) {
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(phone = v))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_41_lambda_40(state: MutableState<InfoInvoiceInfo>, v: Boolean) {
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(isUk = v))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_43_lambda_42(state: MutableState<InfoInvoiceInfo>, v: String) {
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(contactName = v))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_45_lambda_44(state: MutableState<InfoInvoiceInfo>, v: String) {
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(contactPhone = v))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_48_lambda_47_lambda_46(state: MutableState<InfoInvoiceInfo>, v: String) {
    // The address is capped at 255 characters, for example a 300-character paste keeps its first
    // 255. No other field is capped.
    InvoiceInfoPage_lambda_13(state, InvoiceInfoPage_lambda_12(state).copy(address = v.take(255)))
}

private fun InvoiceInfoPage_lambda_52_lambda_51_lambda_50_lambda_49(scope: CoroutineScope, focusManager: FocusManager, state: MutableState<InfoInvoiceInfo>, onSaved: () -> Unit) = InvoiceInfoPage_onSubmit(scope, focusManager, state, onSaved)
