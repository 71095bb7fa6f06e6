/*
 * Turns opening the voucher amount keyboard into a no-argument callback. It forwards the captured
 * focus, keyboard and edit flags together with the live bill, both cursor-visibility states and
 * the change and dirty callbacks.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

internal class OpenVoucherAmountKeyboardAction(
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
        private val amountCursorVisible: MutableState<Boolean>,
    private val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    private val onDirty: () -> Unit,
        private val voucherAmountCursorVisible: MutableState<Boolean>,
) : (() -> Unit) {
    /**
     * amountCursorVisible comes before the callbacks and voucherAmountCursorVisible comes last.
     * Both are MutableState<Boolean>, so only their position tells them apart.
     */
    override fun invoke() {
        dailyCreateSaleFormOpenVoucherAmountKeyboard(focusManager, resolvedAmountKeyboardController, canModify, overviewAuth,
            isAppring, currentBill, amountCursorVisible, onBillChange, onDirty, voucherAmountCursorVisible)
    }
}
