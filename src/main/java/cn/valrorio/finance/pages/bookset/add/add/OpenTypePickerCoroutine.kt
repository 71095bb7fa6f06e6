/*
 * Suspending wrapper with no logic of its own: it forwards the next voucher and the page's state
 * holders to addPageContentGetNum.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun openTypePickerCoroutine(
    nextVoucher: VoucherData,
    voucher: MutableState<VoucherData>, bsId: MutableState<Long>,
    amountKeyboardIndex: MutableIntState, amountKeyboardIsJie: MutableState<Boolean>,
    amountKeyboardValue: MutableState<String>,
) {
    // The order differs from this function's parameters: the state holders come first and
    // nextVoucher goes last.
    addPageContentGetNum(voucher, bsId, amountKeyboardIndex, amountKeyboardIsJie, amountKeyboardValue, nextVoucher)
}
