/*
 * Binds the date picker controller and the buy-date state into a no-argument callback that calls
 * openBuyDatePicker with both.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController

/** 打开购买日期选择器动作 */
private class OpenBuyDatePickerAction(
    private val datePickerController: DatePickerController,
    private val formBuyDate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openBuyDatePicker(
            datePickerController,
            formBuyDate,
        )
    }
}
