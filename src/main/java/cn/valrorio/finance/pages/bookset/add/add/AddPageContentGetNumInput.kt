/*
 * Suspending pass-through to addPageContentGetNum with the same five arguments in the same order,
 * so it can only be called from a coroutine.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun addPageContentGetNumInput(
    voucher: MutableState<VoucherData>,
    bsId: MutableState<Long>,
    amountKeyboardIndex: MutableIntState,
    amountKeyboardIsJie: MutableState<Boolean>,
    amountKeyboardValue: MutableState<String>
) {
    addPageContentGetNum(voucher, bsId, amountKeyboardIndex, amountKeyboardIsJie, amountKeyboardValue)
}
