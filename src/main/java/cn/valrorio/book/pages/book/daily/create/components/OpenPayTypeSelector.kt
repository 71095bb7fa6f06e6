package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

/**
 * 打开付款方式选择页。
 */
internal class OpenPayTypeSelector(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val book: CostDailyCreateBook,
    private val payTypes: List<CostRefundDailyPayAccountItem>,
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
     * Being a function type, this object can replace a lambda in a click handler without changing
     * the caller.
     */
    override fun invoke() = openSelector()

    /**
     * Opens the account picker for an expense (status 支出). payTypes is a snapshot List taken at
     * construction. If the account list is refreshed later, this instance still offers the old
     * entries until it is rebuilt.
     */
    private fun openSelector() = openPayTypeSelector(onNavigate, book.asSaleBook(), payTypes, focusManager,
        resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBill, onBillChange, onDirty, status = "支出")
}
