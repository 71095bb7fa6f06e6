/*
 * Turns opening the total-amount keyboard into a no-argument callback. Records, focus objects and
 * flags are fixed at construction. The bill and the three boolean states are passed as
 * MutableState holders, so the forwarded call sees their contents at call time.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

internal class OpenTotalAmountKeyboardAction(
    private val flowRecords: List<Map<String, Any?>>,
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
    private val autoFocusAmountDone: MutableState<Boolean>,
        private val voucherAmountCursorVisible: MutableState<Boolean>,
    private val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    private val onDirty: () -> Unit,
        private val amountCursorVisible: MutableState<Boolean>,
) : (() -> Unit) {
    /**
     * voucherAmountCursorVisible and amountCursorVisible have the same type and are passed by
     * position, so this order must match the target's parameters; a swap would still compile.
     */
    override fun invoke() {
        dailyCreateSaleFormOpenTotalAmountKeyboard(flowRecords, focusManager, resolvedAmountKeyboardController, canModify,
            overviewAuth, isAppring, currentBill, autoFocusAmountDone, voucherAmountCursorVisible, onBillChange, onDirty,
            amountCursorVisible)
    }
}
