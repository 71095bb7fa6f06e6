package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

/**
 * Typed as (Boolean) -> Unit because callers decide whether the subject flow should move on to the
 * next field.
 */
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
     * The argument is passed straight through as moveToNext; the other values come from
     * construction.
     */
    override fun invoke(p1: Boolean) {
        openVoucherSubject(
            onNavigate = onNavigate,
            book = book,
            focusManager = focusManager,
            resolvedAmountKeyboardController = resolvedAmountKeyboardController,
            canModify = canModify,
            overviewAuth = overviewAuth,
            isAppring = isAppring,
            currentBill = currentBill,
            onBillChange = onBillChange,
            onDirty = onDirty,
            moveToNext = p1,
        )
    }
}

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
