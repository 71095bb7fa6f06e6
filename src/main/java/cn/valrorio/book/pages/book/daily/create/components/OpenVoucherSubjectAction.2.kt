package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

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
