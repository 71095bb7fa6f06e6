package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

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
