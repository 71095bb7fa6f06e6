/*
 * Turns opening the voucher subject picker into a callback that takes one Boolean. The captured
 * book is converted with asSaleBook() on each call, and the Boolean is forwarded unchanged as the
 * last argument.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

internal class OpenVoucherSubjectAction(
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val book: CostDailyCreateBook,
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
    private val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    private val onDirty: () -> Unit,
) : ((Boolean) -> Unit) {
    /**
     * p1 is the only value the caller supplies; everything else comes from construction.
     * currentBill is read through its holder at call time.
     */
    override fun invoke(p1: Boolean) {
        dailyCreateSaleFormOpenVoucherSubject(onNavigate, book.asSaleBook(), focusManager, resolvedAmountKeyboardController,
            canModify, overviewAuth, isAppring, currentBill, onBillChange, onDirty, p1)
    }
}
