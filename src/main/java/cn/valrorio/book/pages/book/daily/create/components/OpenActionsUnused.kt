package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

// The lambda forms of another version of the create page's actions (sale-typed books and bind items, nullable bill
// states, calling its helpers by names no file holds), moved out unchanged of the action files whose classes the cost
// form uses; nothing calls them.

// from OpenItemSelectorAction.kt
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

// from OpenVoucherSubjectAction.kt
/**
 * Returns a one-argument lambda; isSimpleSubject is supplied at call time and passed last, after
 * all captured values, to openVoucherSubject.
 */
private fun OpenVoucherSubjectAction(
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    book: SaleDailyCreateBook,
    focusManager: FocusManager,
    resolvedAmountKeyboardController: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
    onBillChange: (CostRefundDailyBillDetail?) -> Unit,
    onDirty: () -> Unit,
) = { isSimpleSubject: Boolean -> openVoucherSubject(onNavigate, book, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillState, onBillChange, onDirty, isSimpleSubject) }

// from OpenTotalAmountKeyboardAction.kt
/**
 * Returns a no-argument lambda forwarding to openTotalAmountKeyboard. Argument order differs from
 * this function's parameter order: amountCursorVisibleState is last here and also last in the
 * call, so keep both lists aligned when editing.
 */
private fun OpenTotalAmountKeyboardAction(
    flowRecords: List<Map<String, Any?>?>,
    focusManager: FocusManager,
    resolvedAmountKeyboardController: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
    autoFocusAmountDoneState: MutableState<Boolean>,
    voucherAmountCursorVisibleState: MutableState<Boolean>,
    onBillChange: (CostRefundDailyBillDetail?) -> Unit,
    onDirty: () -> Unit,
    amountCursorVisibleState: MutableState<Boolean>,
) = { openTotalAmountKeyboard(flowRecords, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillState, autoFocusAmountDoneState, voucherAmountCursorVisibleState, onBillChange, onDirty, amountCursorVisibleState) }

// from OpenVoucherAmountKeyboardAction.kt
/**
 * Returns a no-argument lambda forwarding to openVoucherAmountKeyboard. Both cursor visibility
 * states are handed over, so the callee can toggle either cursor; the plain flags are fixed at
 * capture.
 */
private fun OpenVoucherAmountKeyboardAction(
    focusManager: FocusManager,
    resolvedAmountKeyboardController: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
    amountCursorVisibleState: MutableState<Boolean>,
    onBillChange: (CostRefundDailyBillDetail?) -> Unit,
    onDirty: () -> Unit,
    voucherAmountCursorVisibleState: MutableState<Boolean>,
) = { openVoucherAmountKeyboard(focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillState, amountCursorVisibleState, onBillChange, onDirty, voucherAmountCursorVisibleState) }

// from ChooseImagesAction.kt
/**
 * Returns a no-argument lambda for chooseImages. pendingImages is a list snapshot taken at
 * capture, not state.
 */
private fun ChooseImagesAction(
    pendingImages: List<DailyPendingImage?>,
    focusManager: FocusManager,
    resolvedAmountKeyboardController: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
    imageUploadOwnerKey: String,
) = { chooseImages(pendingImages, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillState, imageUploadOwnerKey) }

// from ShowCannotEditToastAction.kt
/**
 * Returns a lambda that shows the cannot-edit toast using the captured permission flags.
 */
private fun ShowCannotEditToastAction(
    overviewAuth: Boolean,
    canModify: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
) = { showCannotEditToast(overviewAuth, canModify, isAppring, currentBillState) }
