/*
 * Bundles the approval toggle's inputs, including the approval flow controller and whether the
 * bill is being created, into a no-argument callback whose invoke forwards them to toggleApproval.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.KeyboardCustomController

internal class ToggleApprovalFunction(
    val book: SaleDailyCreateBook,
    val apprFlowController: ApprFlowController,
    val isCreate: Boolean,
    val focusManager: FocusManager,
    val resolvedAmountKeyboardController: KeyboardCustomController,
    val canModify: Boolean,
    val overviewAuth: Boolean,
    val isAppring: Boolean,
    val currentBillDelegate: MutableState<CostRefundDailyBillDetail>,
    val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    val onDirty: () -> Unit,
) : () -> Unit {
    /**
     * Each call reuses the same captured flags, so a change to isCreate or canModify needs a new
     * instance, while currentBillDelegate stays shared with its creator.
     */
    override fun invoke() = toggleApproval(book, apprFlowController, isCreate, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillDelegate, onBillChange, onDirty)
}
