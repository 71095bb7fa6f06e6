/*
 * Turns a pay-type selector launch into a no-argument callback: the constructor captures
 * navigation, the book, the candidate pay types and the bill state, and invoke forwards them to
 * openPayTypeSelector.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

/**
 * payTypes may be null and is forwarded unchanged, so any handling of a null or empty list rests
 * with openPayTypeSelector.
 */
internal class OpenPayTypeSelectorFunction(
    val onNavigate: (String, Map<String, Any?>) -> Unit,
    val book: SaleDailyCreateBook,
    val payTypes: List<CostRefundDailyPayAccountItem>?,
    val focusManager: FocusManager,
    val resolvedAmountKeyboardController: KeyboardCustomController,
    val canModify: Boolean,
    val overviewAuth: Boolean,
    val isAppring: Boolean,
    val currentBillDelegate: MutableState<CostRefundDailyBillDetail>,
    val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    val onDirty: () -> Unit,
) : () -> Unit {
    override fun invoke() = openPayTypeSelector(onNavigate, book, payTypes, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillDelegate, onBillChange, onDirty)
}
