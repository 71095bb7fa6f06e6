/*
 * Turns a page action into a no-argument callback: the nullable label picker controller and three
 * text states captured at construction are forwarded unchanged to
 * CashbookCustomerCreateCreatePage.openBirthdayAlarmPicker.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController

/**
 * 打开生日提醒选择器。
 *
 * @property labelPickerController 标签选择器控制器
 * @property formBirthdayAlarm 生日提醒文本
 * @property formBirthday 生日日期文本
 * @property formAlarmDate 提醒日期文本
 */
        class OpenBirthdayAlarmPicker(
    private val labelPickerController: LabelPickerController?,
    private val formBirthdayAlarm: MutableState<String>,
    private val formBirthday: MutableState<String>,
    private val formAlarmDate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // All three states have the same type, so swapping their order would still compile but
        // hand the callee the wrong fields.
        CashbookCustomerCreateCreatePage.openBirthdayAlarmPicker(
            labelPickerController,
            formBirthdayAlarm,
            formBirthday,
            formAlarmDate
        )
    }
}
