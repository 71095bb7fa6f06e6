/*
 * Turns the approval toggle into an object of type () -> Unit. At construction it captures the
 * book, the ApprFlowController, whether the bill is being created, the edit flags and the bill
 * state, and each call passes them all to toggleApproval.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.KeyboardCustomController

/**
 * 切换审批开关。
 */
internal class ToggleApproval(
    private val book: CostDailyCreateBook,
    private val apprFlowController: ApprFlowController,
    private val isCreate: Boolean,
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
     * The method is named openSelector even though it calls toggleApproval. invoke performs no
     * check of canModify or isAppring on its own.
     */
    override fun invoke() = openSelector()

    /**
     * asSaleBook is called on every toggle rather than once at construction, while isCreate stays
     * as it was captured.
     */
    private fun openSelector() = toggleApproval(book.asSaleBook(), apprFlowController, isCreate, focusManager,
        resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBill, onBillChange, onDirty)
}
