package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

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
