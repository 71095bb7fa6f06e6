/*
 * Wraps a call to confirm as a no-argument function object, so a confirm click can forward the
 * pay-for options, both selection states, the visibility callback and the dialog state in one
 * step.
 */
package cn.valrorio.payment.components.payfor

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Confirm handler passing the current selection state to confirm.
 */
private class ConfirmPayForAction(
    private val options: PayForOptions,
    private val selectedUserId: MutableLongState,
    private val selectedTargetId: MutableLongState,
    private val onVisibleChange: (Boolean) -> Unit,
    private val dialogVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The MutableLongState holders themselves are passed, not their values, so confirm sees
        // the selection as it is at click time.
        confirm(
            options = options,
            selectedUserId = selectedUserId,
            selectedTargetId = selectedTargetId,
            onVisibleChange = onVisibleChange,
            dialogVisible = dialogVisible
        )
    }
}
