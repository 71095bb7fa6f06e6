/*
 * Packages a date picker controller and the buy-date field holder as a no-argument callback that
 * forwards both to openBuyDatePicker.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController

internal class OpenBuyDatePickerReference(
    private val datePickerController: DatePickerController,
    private val formBuyDate: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        openBuyDatePicker(datePickerController, formBuyDate)
    }
}
