/*
 * Wraps a nullable date picker controller and the alarm date text state as a no-argument callback
 * that forwards both to the page.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController

/**
 * 打开提醒日期选择器。
 *
 * @property datePickerController 日期选择器控制器
 * @property formAlarmDate 当前表单的提醒日期文本
 */
        class OpenAlarmDatePicker(
    private val datePickerController: DatePickerController?,
    private val formAlarmDate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A null controller is passed through here without a check.
        CashbookCustomerCreateCreatePage.openAlarmDatePicker(datePickerController, formAlarmDate)
    }
}
