/*
 * Bundles everything toggleVoucherSend needs into an object of type () -> Unit: the edit flags,
 * the current bill, navigation, the subject bindings and the bookset state. This is the only one
 * of these classes that holds a CoroutineScope. Because invoke is not suspend, toggleVoucherSend
 * is called as an ordinary function.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

import kotlinx.coroutines.CoroutineScope

/**
 * 切换凭证传递状态。
 */
internal class ToggleVoucherSend(
    private val scope: CoroutineScope,
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
    private val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    private val onDirty: () -> Unit,
    private val book: CostDailyCreateBook,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val bindItems: List<CostDailySubjectBindItem>,
    private val currentBookset: MutableState<CostDailyLinkedBookset?>,
    private val localSubjects: MutableState<List<CostDailySubjectItem>>,
) : () -> Unit {
    /**
     * bindItems is a List fixed at construction. currentBookset, which may hold null, and
     * localSubjects are passed as MutableState holders.
     */
    override fun invoke() = openSelector()

    /**
     * The arguments are passed by name, so the constructor's parameter order, which differs from
     * the other classes, does not have to match toggleVoucherSend. Only the names must match.
     */
    private fun openSelector() = toggleVoucherSend(
        scope = scope,
        focusManager = focusManager,
        resolvedAmountKeyboardController = resolvedAmountKeyboardController,
        canModify = canModify,
        overviewAuth = overviewAuth,
        isAppring = isAppring,
        currentBill = currentBill,
        onBillChange = onBillChange,
        onDirty = onDirty,
        book = book,
        onNavigate = onNavigate,
        bindItems = bindItems,
        currentBookset = currentBookset,
        localSubjects = localSubjects,
    )
}
