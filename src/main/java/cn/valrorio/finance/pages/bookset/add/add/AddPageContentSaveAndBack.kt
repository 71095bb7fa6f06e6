/*
 * Suspending wrapper that forwards the page's voucher, form, picker, keyboard and delete state to
 * addPageContentSaveVoucher with a trailing flag of true; addPageContentSaveOnly is identical but
 * passes false, so that flag is the only thing telling the two save paths apart.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun addPageContentSaveAndBack(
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
    // Keyboard state goes in as index, value, isJie, visible, unlike the index, isJie, value order
    // of addPageContentGetNum; match the callee exactly.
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
        true
    )
}
