package cn.valrorio.payment.components.payfor

import androidx.compose.runtime.MutableState

/**
 * Dismiss handler that hands the callback and visibility state to dismissPayFor.
 */
private class DismissPayForAction(
    private val onVisibleChange: (Boolean) -> Unit,
    private val dialogVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = dismissPayFor(onVisibleChange = onVisibleChange, dialogVisible = dialogVisible)
}
