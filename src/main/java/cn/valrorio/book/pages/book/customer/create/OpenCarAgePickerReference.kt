/*
 * Binds a label picker controller and five text field holders into a no-argument callback that
 * passes them, in constructor order, to openCarAgePicker.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController

internal class OpenCarAgePickerReference(
    private val labelPickerController: LabelPickerController,
    private val formCarAge: MutableState<String>,
    private val formStartAge: MutableState<String>,
    private val formEndAge: MutableState<String>,
    private val formStartLicenceDate: MutableState<String>,
    private val formEndLicenceDate: MutableState<String>
) : Function0<Unit> {
    /**
     * Passing the MutableState holders instead of their strings lets the called function read and
     * replace each field's current text.
     */
    override fun invoke() {
        openCarAgePicker(
            labelPickerController,
            formCarAge,
            formStartAge,
            formEndAge,
            formStartLicenceDate,
            formEndLicenceDate
        )
    }
}
