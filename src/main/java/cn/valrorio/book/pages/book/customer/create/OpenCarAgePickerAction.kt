/*
 * Binds the label picker controller and five string states into a no-argument callback that calls
 * openCarAgePicker.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController

/** 打开车龄选择器动作 */
private class OpenCarAgePickerAction(
    private val labelPickerController: LabelPickerController,
    private val formCarAge: MutableState<String>,
    private val formStartAge: MutableState<String>,
    private val formEndAge: MutableState<String>,
    private val formStartLicenceDate: MutableState<String>,
    private val formEndLicenceDate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // All five states are MutableState<String>, so swapped arguments would still compile; this
        // order must match openCarAgePicker's parameters.
        openCarAgePicker(
            labelPickerController,
            formCarAge,
            formStartAge,
            formEndAge,
            formStartLicenceDate,
            formEndLicenceDate,
        )
    }
}
