/*
 * Action that closes the car-age month input by calling showMonthInput with false, on the same
 * state that ShowCarAgeMonthInput uses.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class HideCarAgeMonthInput(
    private val activeField: MutableIntState,
    private val showPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMonthInput(activeField, showPicker, false)
    }
}
