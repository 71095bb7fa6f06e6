/*
 * Wraps a call to openDatePicker as a no-argument callback, carrying the focus manager, the
 * keyboard controller, the permission flags and two shared state holders.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

internal class OpenDatePickerFunction(
    val focusManager: FocusManager,
    val resolvedAmountKeyboardController: KeyboardCustomController,
    val canModify: Boolean,
    val overviewAuth: Boolean,
    val isAppring: Boolean,
    val currentBillDelegate: MutableState<CostRefundDailyBillDetail>,
    val showDatePickerDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The Boolean flags are fixed when the object is built, while the two MutableState holders are
     * passed as holders rather than as their values.
     */
    override fun invoke() = openDatePicker(focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillDelegate, showDatePickerDelegate)
}
