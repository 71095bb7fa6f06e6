package cn.valrorio.payment.components.payfor

import androidx.compose.runtime.MutableState

/**
 * Dismiss handler that hands the callback and visibility state to dismiss.
 */
private class DismissPayForAction(
    private val onVisibleChange: (Boolean) -> Unit,
    private val dialogVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = dismiss(onVisibleChange = onVisibleChange, dialogVisible = dialogVisible)
}
