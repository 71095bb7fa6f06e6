/*
 * Suspending wrapper that forwards the same nineteen state arguments as addPageContentSaveAndBack
 * to addPageContentSaveVoucher but ends with false instead of true; onBack is still passed, and
 * whether it runs is left to the callee.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun addPageContentSaveOnly(
    onBack: () -> Unit,
    voucher: MutableState<VoucherData>,
    bsId: MutableState<Long>,
    tmpId: MutableState<Long>,
    combines: MutableState<String>,
    initialized: MutableState<Boolean>,
    title: MutableState<String>,
    selectedIndex: MutableIntState,
    bills: MutableState<List<AddVoucherBill>>,
    hideAdd: MutableState<Boolean>,
    sdate: MutableState<String>,
    edate: MutableState<String>,
    pickerType: MutableState<PickerType?>,
    amountKeyboardIndex: MutableIntState,
    amountKeyboardValue: MutableState<String>,
    amountKeyboardIsJie: MutableState<Boolean>,
    amountKeyboardVisible: MutableState<Boolean>,
    pendingDelete: MutableState<PendingDelete?>,
    formResetToken: MutableIntState
) {
    // Any change to addPageContentSaveVoucher's parameters has to be made here and in
    // addPageContentSaveAndBack alike, since both list every argument by position.
    addPageContentSaveVoucher(
        onBack,
        voucher,
        bsId,
        tmpId,
        combines,
        initialized,
        title,
        selectedIndex,
        bills,
        hideAdd,
        sdate,
        edate,
        pickerType,
        amountKeyboardIndex,
        amountKeyboardValue,
        amountKeyboardIsJie,
        amountKeyboardVisible,
        pendingDelete,
        formResetToken,
        false
    )
}
