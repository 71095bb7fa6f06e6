package cn.valrorio.payment.components.payfor

import androidx.compose.runtime.MutableState

/**
 * Button dismiss handler; it calls dismiss the same way as DismissPayForAction.
 */
private class DismissPayForButtonAction(
    private val onVisibleChange: (Boolean) -> Unit,
    private val dialogVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = dismiss(onVisibleChange = onVisibleChange, dialogVisible = dialogVisible)
}
