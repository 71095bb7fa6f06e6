/*
 * Wraps openVoucherFiles as a no-argument callback, so the voucher-files action can be handed
 * around without its nine inputs being repeated at each call site.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

internal class OpenVoucherFilesFunction(
    val focusManager: FocusManager,
    val resolvedAmountKeyboardController: KeyboardCustomController,
    val onNavigate: (String, Map<String, Any?>) -> Unit,
    val currentBillDelegate: MutableState<CostRefundDailyBillDetail>,
    val canModify: Boolean,
    val overviewAuth: Boolean,
    val isAppring: Boolean,
    val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    val onDirty: () -> Unit,
) : () -> Unit {
    /**
     * The arguments follow the field order exactly, which must match the parameter order of
     * openVoucherFiles because they are passed by position.
     */
    override fun invoke() = openVoucherFiles(focusManager, resolvedAmountKeyboardController, onNavigate, currentBillDelegate, canModify, overviewAuth, isAppring, onBillChange, onDirty)
}
