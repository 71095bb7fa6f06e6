package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.Uni

fun dailyCreateSaleFormOpenVoucherSubject(
    navigate: (String, Map<String, Any>) -> Unit,
    book: SaleDailyCreateBook,
    manager: FocusManager,
    controller: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    billState: MutableState<CostRefundDailyBillDetail>,
    onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit,
    toJie: Boolean
) {
    if (!dailyCreateSaleFormGuardEdit(manager, controller, canModify, overviewAuth, isAppring, billState)) return
    // A positive vid marks a recorded voucher, whose subjects stay fixed.
    if (billState.value.voucher.vid > 0L) {
        Uni.showToast("该凭证已被记录，无法修改")
        return
    }
    // The callback is registered before navigating because its id is passed to the subject page as
    // "event" so the selection can come back here.
    val callbackId = dailyCreateSaleFormRegisterCallback("voucher_subject") { selected ->
        val bsId = asLong(selected["bsId"])
        dailyCreateSaleFormEmit(
            onBillChange,
            onDirty,
            billState,
            billState.value.copy(
                voucher = billState.value.voucher.copy(
                    jie = asString(selected["jie"]),
                    jieName = asString(selected["jieName"]),
                    dai = asString(selected["dai"]),
                    daiName = asString(selected["daiName"]),
                    setting = asString(selected["setting"]),
                    bsId = if (bsId > 0L) bsId else billState.value.voucher.bsId,
                    errMsg = "",
                )
            )
        )
    }
    navigate("pages/bookset/subjects/select/select", mapOf(
        "type" to 4,
        "name" to normalizeItemName(billState.value.itemName),
        "jie" to billState.value.voucher.jie,
        "jieName" to billState.value.voucher.jieName,
        "dai" to billState.value.voucher.dai,
        "daiName" to billState.value.voucher.daiName,
        "setting" to billState.value.voucher.setting,
        "toJie" to toJie,
        "event" to callbackId,
        "book" to book.toRouteMap(),
    ))
}

/**
 * 应用总金额输入。
 * 用途：清洗金额；凭证待发送且未记录时同步凭证金额与发送标记。
 */
private fun dailyCreateSaleFormOnMoneyInput(
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    billState: MutableState<CostRefundDailyBillDetail>,
    onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit,
    input: String
) {
    if (!dailyCreateSaleFormCanEditForm(canModify, overviewAuth, isAppring, billState)) return
    val clean = input.sanitizeMoney(limit = 11)
    // The voucher amount follows the total only while the voucher is marked for sending and has no
    // recorded id (vid == 0). Clearing the amount also clears the send flag, so a blank total
    // never leaves a voucher pending with no money.
    val nextVoucher = if (billState.value.voucher.send && billState.value.voucher.vid == 0L) {
        billState.value.voucher.copy(send = clean.isNotBlank(), money = clean)
    } else {
        billState.value.voucher
    }
    dailyCreateSaleFormEmit(onBillChange, onDirty, billState, billState.value.copy(money = clean, voucher = nextVoucher))
    // The cleaned value is already applied, and the toast only warns about the extra decimals.
    if (input.hasTooManyDecimals()) Uni.showToast("最多精确到小数点后2位数")
}

internal fun dailyCreateSaleFormOpenTotalAmountKeyboard(approvalSteps: List<Map<String, Any>>, manager: FocusManager, controller: KeyboardCustomController, canModify: Boolean, overviewAuth: Boolean, isAppring: Boolean, billState: MutableState<CostRefundDailyBillDetail>, totalKeyboardOpen: MutableState<Boolean>, voucherKeyboardOpen: MutableState<Boolean>, onBillChange: (CostRefundDailyBillDetail) -> Unit, onDirty: () -> Unit, totalVisible: MutableState<Boolean>) {
    if (!dailyCreateSaleFormCanEditForm(canModify, overviewAuth, isAppring, billState)) {
        dailyCreateSaleFormShowCannotEditToast(overviewAuth, canModify, isAppring, billState)
        return
    }
    // An approved step locks the total even when the form is otherwise editable.
    if (approvalSteps.hasApprovedStep()) {
        Uni.showToast("该账单已报销，无法修改总金额")
        return
    }
    // Focus is cleared and the system keyboard hidden first, so only the custom keyboard takes
    // input.
    manager.clearFocus()
    Uni.hideKeyboard()
    totalKeyboardOpen.value = true
    // Only one custom keyboard flag is set at a time.
    voucherKeyboardOpen.value = false
    controller.open(
        saleAmountKeyboardOptions(
            value = billState.value.money,
            isRefund = billState.value.isRefund(),
            onInput = { input ->
                dailyCreateSaleFormOnMoneyInput(canModify, overviewAuth, isAppring, billState, onBillChange, onDirty, input)
            },
            onVisibleChange = { visible -> totalVisible.value = visible }
        )
    )
}

private fun dailyCreateSaleFormOnVoucherMoneyInput(
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    billState: MutableState<CostRefundDailyBillDetail>,
    onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit,
    input: String
) {
    // Edit rights and the recorded state are checked on every keystroke, since they can change
    // while the keyboard is open.
    if (!dailyCreateSaleFormCanEditForm(canModify, overviewAuth, isAppring, billState)) return
    if (billState.value.voucher.vid > 0L) {
        Uni.showToast("该凭证已被记录，无法修改")
        return
    }
    val clean = input.sanitizeMoney(limit = 11)
    dailyCreateSaleFormEmit(onBillChange, onDirty, billState, billState.value.copy(
        voucher = billState.value.voucher.copy(
            money = clean,
        )
    ))
    if (input.hasTooManyDecimals()) Uni.showToast("最多精确到小数点后2位数")
}

internal fun dailyCreateSaleFormOpenVoucherAmountKeyboard(manager: FocusManager, controller: KeyboardCustomController, canModify: Boolean, overviewAuth: Boolean, isAppring: Boolean, billState: MutableState<CostRefundDailyBillDetail>, totalKeyboardOpen: MutableState<Boolean>, onBillChange: (CostRefundDailyBillDetail) -> Unit,
    onDirty: () -> Unit, voucherKeyboardOpen: MutableState<Boolean>) {
    if (!dailyCreateSaleFormCanEditForm(canModify, overviewAuth, isAppring, billState)) {
        dailyCreateSaleFormShowCannotEditToast(overviewAuth, canModify, isAppring, billState)
        return
    }
    if (billState.value.voucher.vid > 0L) {
        Uni.showToast("该凭证已被记录，无法修改")
        return
    }
    manager.clearFocus()
    Uni.hideKeyboard()
    totalKeyboardOpen.value = false
    controller.open(
        saleVoucherAmountKeyboardOptions(
            value = billState.value.voucher.money,
            onInput = { input ->
                dailyCreateSaleFormOnVoucherMoneyInput(canModify, overviewAuth, isAppring, billState, onBillChange, onDirty, input)
            },
            onVisibleChange = { visible -> voucherKeyboardOpen.value = visible }
        )
    )
}

internal fun dailyCreateSaleFormRetryDailySaleImage(
    ctx: String,
    manager: FocusManager,
    controller: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    billState: MutableState<CostRefundDailyBillDetail>,
    file: DailyPendingImage
) {
    if (!dailyCreateSaleFormGuardEdit(manager, controller, canModify, overviewAuth, isAppring, billState)) return
    // The upload is retried by its id, and the page state is left unchanged here.
    ReliableImageUploadCoordinator.retry(ctx, file.uploadId)
}

internal fun dailyCreateSaleFormChooseImages(images: List<DailyPendingImage>, manager: FocusManager, controller: KeyboardCustomController, canModify: Boolean, overviewAuth: Boolean, isAppring: Boolean, billState: MutableState<CostRefundDailyBillDetail>, ctx: String) {
    if (!dailyCreateSaleFormGuardEdit(manager, controller, canModify, overviewAuth, isAppring, billState)) return
    // 剩余可选数量 = 10 - 已上传 - 待上传
    val count = 10 - billState.value.imgList.size - images.size
    if (count <= 0) {
        Uni.showToast("最多上传10张图片")
        return
    }
    Uni.chooseImage(count) { paths ->
        if (paths.isNotEmpty()) {
            // The picker may return more paths than requested, so the list is capped at the
            // remaining count before upload.
            ReliableImageUploadCoordinator.enqueue(ctx, paths.take(count))
        }
    }
}
