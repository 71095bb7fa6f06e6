/*
 * Packages the bookkeeper selector's arguments into an object of type () -> Unit, so it can be
 * passed wherever a plain callback is expected. Each call forwards the stored values to
 * openBookkeeperSelector, with the book first converted by asSaleBook.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

/**
 * 打开记账人选择页。
 */
internal class OpenBookkeeperSelector(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val book: CostDailyCreateBook,
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
    private val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    private val onDirty: () -> Unit,
) : () -> Unit {
    /**
     * Calling the instance runs openSelector. The Boolean flags are copied at construction.
     * currentBill is passed as the MutableState holder itself, not as a snapshot of its value.
     */
    override fun invoke() = openSelector()

    /**
     * asSaleBook runs on every invocation rather than once. The arguments are positional, so their
     * order must match openBookkeeperSelector's parameter list.
     */
    private fun openSelector() = openBookkeeperSelector(onNavigate, book.asSaleBook(), focusManager,
        resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBill, onBillChange, onDirty)
}
