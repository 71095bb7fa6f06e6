/*
 * Holds the voucher attachment arguments in an object of type () -> Unit and forwards them to
 * openVoucherFiles on every call, without reading or changing any of them itself.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

/**
 * 打开凭证附件。
 */
internal class OpenVoucherFiles(
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    private val onDirty: () -> Unit,
) : () -> Unit {
    /**
     * canModify, overviewAuth and isAppring are copied at construction. If they change, the
     * instance must be rebuilt before it passes the new values.
     */
    override fun invoke() = openSelector()

    /**
     * Here onNavigate and currentBill come before the flags, unlike in the other classes. This
     * order follows openVoucherFiles's positional parameters.
     */
    private fun openSelector() = openVoucherFiles(focusManager, resolvedAmountKeyboardController, onNavigate, currentBill,
        canModify, overviewAuth, isAppring, onBillChange, onDirty)
}
