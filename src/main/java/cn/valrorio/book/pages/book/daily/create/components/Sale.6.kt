package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope

// Tells the user why the total amount cannot be edited.
private fun totalEditGuard(
    hasAdvance: Boolean,
    hasDeposit: Boolean,
    canBase: Boolean,
    hasSale: Boolean,
    state: MutableState<CostRefundDailyBillDetail>
) {
    // Without an advance, the message depends on the deposit, base and sale flags.
    if (!hasAdvance) {
        showCannotEditToast(hasDeposit, canBase, hasSale, state)
    } else {
        Uni.showToast("该账单已报销，无法修改总金额")
    }
}

private fun updateApprovalNote(
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    it: String
) {
    emit(setVirtual, emitVirtual, state, readDetail(state).copy(
        approval = readDetail(state).approval.copy(approvalNote = it)
    ))
}

private fun updateApprovalReason(
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    it: String
) {
    // Unlike the note and remark updates, this passes false to emit.
    emit(setVirtual, emitVirtual, state, readDetail(state).copy(
        approval = readDetail(state).approval.copy(approvalReason = it)
    ), false)
}

private fun updateSaleRemark(
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    it: String
) {
    emit(setVirtual, emitVirtual, state, readDetail(state).copy(
        saleRemark = it
    ))
}

private fun removeImageAt(
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    i: Int
) {
    emit(setVirtual, emitVirtual, state, readDetail(state).copy(
        imgList = readDetail(state).imgList.filterIndexed { idx, _ -> idx != i }
    ))
}

private fun previewImages(
    sendPage: (String, Map<String, Any?>) -> Unit,
    state: MutableState<CostRefundDailyBillDetail>,
    i: Int
) {
    // The full image list is sent with i as the start index, both delete flags off and an empty
    // callbackId.
    sendPage(
        "pages/common/image_preview/image_preview",
        mapOf(
            "data" to mapOf(
                "urls" to readDetail(state).imgList,
                "index" to i,
                "callbackId" to "",
                "delAuth" to false,
                "showDelete" to false
            )
        )
    )
}

internal fun onDatePicked(
    scope: CoroutineScope,
    book: SaleDailyCreateBook,
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    result: DatePickerSingleResult
) {
    // A blank normalized date returns early, so nothing is written to the state or emitted.
    val formatted = normalizeDateText(result.date).takeIf { it.isNotBlank() } ?: return
    applyPickedDate(scope, book, state, setVirtual, emitVirtual, formatted)
}

private fun dismissDatePicker(state: MutableState<Boolean>) {
    setDialogOpen(state, false)
}
