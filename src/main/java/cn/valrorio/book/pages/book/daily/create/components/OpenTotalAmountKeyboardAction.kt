package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

/**
 * Bundles the state for opening the total amount keyboard into a () -> Unit callback. It holds
 * both cursor flags so one field's cursor can be set against the other's.
 */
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
     * canModify, overviewAuth and isAppring are copied when the action is built, so a rebuilt
     * instance is needed to see new permissions.
     */
    override fun invoke() {
        openTotalAmountKeyboard(
            flowRecords = flowRecords,
            focusManager = focusManager,
            resolvedAmountKeyboardController = resolvedAmountKeyboardController,
            canModify = canModify,
            overviewAuth = overviewAuth,
            isAppring = isAppring,
            currentBill = currentBill,
            autoFocusAmountDone = autoFocusAmountDone,
                voucherAmountCursorVisible = voucherAmountCursorVisible,
            onBillChange = onBillChange,
            onDirty = onDirty,
                        amountCursorVisible = amountCursorVisible,
        )
    }
}

/**
 * Returns a no-argument lambda forwarding to openTotalAmountKeyboard. Argument order differs from
 * this function's parameter order: amountCursorVisibleState is last here and also last in the
 * call, so keep both lists aligned when editing.
 */
private fun OpenTotalAmountKeyboardAction(
    flowRecords: List<Map<String, Any?>?>,
    focusManager: FocusManager,
    resolvedAmountKeyboardController: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
    autoFocusAmountDoneState: MutableState<Boolean>,
    voucherAmountCursorVisibleState: MutableState<Boolean>,
    onBillChange: (CostRefundDailyBillDetail?) -> Unit,
    onDirty: () -> Unit,
    amountCursorVisibleState: MutableState<Boolean>,
) = { openTotalAmountKeyboard(flowRecords, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillState, autoFocusAmountDoneState, voucherAmountCursorVisibleState, onBillChange, onDirty, amountCursorVisibleState) }
