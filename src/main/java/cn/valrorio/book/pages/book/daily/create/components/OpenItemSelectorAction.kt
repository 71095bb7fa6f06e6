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
    private val onNavigate: (String, Map<String, Any>) -> Unit,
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
     * Forwards every captured value unchanged. Flags and lists are fixed when the action is built,
     * but currentBill is read at call time.
     */
    override fun invoke() {
        openItemSelector(
            flowRecords = flowRecords,
            onNavigate = onNavigate,
            book = book,
            focusManager = focusManager,
            resolvedAmountKeyboardController = resolvedAmountKeyboardController,
            canModify = canModify,
            overviewAuth = overviewAuth,
            isAppring = isAppring,
            currentBill = currentBill,
            bindItems = bindItems,
            onRestoreAmountFocusRequested = onRestoreAmountFocusRequested,
            onBillChange = onBillChange,
            onDirty = onDirty,
        )
    }
}

/**
 * Captures all arguments now and returns a no-argument lambda that forwards them to
 * openItemSelector in the same order. States are passed as MutableState, so the lambda reads their
 * current values when invoked, but plain values like canModify stay as captured.
 */
private fun OpenItemSelectorAction(
    flowRecords: List<Map<String, Any?>?>,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    book: SaleDailyCreateBook,
    focusManager: FocusManager,
    resolvedAmountKeyboardController: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
    bindItems: List<SaleDailySubjectBindItem?>,
    onRestoreAmountFocusRequested: () -> Unit,
    onBillChange: (CostRefundDailyBillDetail?) -> Unit,
    onDirty: () -> Unit,
) = { openItemSelector(flowRecords, onNavigate, book, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillState, bindItems, onRestoreAmountFocusRequested, onBillChange, onDirty) }
