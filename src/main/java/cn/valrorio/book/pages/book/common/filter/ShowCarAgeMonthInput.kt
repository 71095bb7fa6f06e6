/*
 * Action that opens the car-age month input by calling showMonthInput with true; it is the
 * counterpart of HideCarAgeMonthInput.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ShowCarAgeMonthInput(
    private val activeField: MutableIntState,
    private val showPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMonthInput(activeField, showPicker, true)
    }
}
