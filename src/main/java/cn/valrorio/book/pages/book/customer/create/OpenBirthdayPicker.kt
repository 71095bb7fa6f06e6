/*
 * Packages a nullable date picker controller with the birthday, birthday-alarm and alarm-date text
 * states as a no-argument callback that forwards them to
 * CashbookCustomerCreateCreatePage.openBirthdayPicker.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController

/**
 * 打开生日日期选择器。
 *
 * @property datePickerController 日期选择器控制器
 * @property formBirthday 生日日期文本
 * @property formBirthdayAlarm 生日提醒文本
 * @property formAlarmDate 提醒日期文本
 */
        class OpenBirthdayPicker(
    private val datePickerController: DatePickerController?,
    private val formBirthday: MutableState<String>,
    private val formBirthdayAlarm: MutableState<String>,
    private val formAlarmDate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // These three MutableState<String> arguments can only be told apart by position, so their
        // order must match the callee's parameters.
        CashbookCustomerCreateCreatePage.openBirthdayPicker(
            datePickerController,
            formBirthday,
            formBirthdayAlarm,
            formAlarmDate
        )
    }
}
