/*
 * Wraps the date picker's arguments in an object of type () -> Unit, and each call passes them
 * unchanged to openDatePicker.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

/**
 * 打开日期选择器。
 */
internal class OpenDatePicker(
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Unlike the selector classes, this one holds no book, onNavigate or onBillChange.
     * showDatePicker is passed on as a MutableState holder.
     */
    override fun invoke() = openSelector()

    /**
     * The arguments are positional, so reordering them changes what openDatePicker receives.
     */
    private fun openSelector() = openDatePicker(focusManager, resolvedAmountKeyboardController, canModify, overviewAuth,
        isAppring, currentBill, showDatePicker)
}
