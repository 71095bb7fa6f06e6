package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

/**
 * Returns a no-argument lambda forwarding to openVoucherAmountKeyboard. Both cursor visibility
 * states are handed over, so the callee can toggle either cursor; the plain flags are fixed at
 * capture.
 */
private fun OpenVoucherAmountKeyboardAction(
    focusManager: FocusManager,
    resolvedAmountKeyboardController: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
    amountCursorVisibleState: MutableState<Boolean>,
    onBillChange: (CostRefundDailyBillDetail?) -> Unit,
    onDirty: () -> Unit,
    voucherAmountCursorVisibleState: MutableState<Boolean>,
) = { openVoucherAmountKeyboard(focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillState, amountCursorVisibleState, onBillChange, onDirty, voucherAmountCursorVisibleState) }
