package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

/**
 * Captures everything openItemSelector needs so the action can be handed out as a plain () -> Unit
 * click handler.
 */
internal class OpenItemSelectorAction(
    private val flowRecords: List<Map<String, Any?>>,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val book: CostDailyCreateBook,
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
    private val bindItems: List<CostDailySubjectBindItem>,
    private val onRestoreAmountFocusRequested: () -> Unit,
    private val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    private val onDirty: () -> Unit,
) : (() -> Unit) {
    /**
     * Opens the item picker for an expense (选择支出项目, status 支出) with the captured values.
     * Flags and lists are fixed when the action is built, but currentBill is read at call time.
     */
    override fun invoke() {
        openItemSelector(flowRecords, onNavigate, book.asSaleBook(), focusManager, resolvedAmountKeyboardController,
            canModify, overviewAuth, isAppring, currentBill, bindItems.map { it.asSaleBindItem() },
            onRestoreAmountFocusRequested, onBillChange, onDirty, status = "支出")
    }
}
