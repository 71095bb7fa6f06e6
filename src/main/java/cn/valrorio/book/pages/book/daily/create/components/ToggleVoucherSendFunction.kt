/*
 * Holds fourteen inputs for toggleVoucherSend, among them a coroutine scope, the bookset and
 * subject state holders and the bind items, and replays them as one no-argument callback.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

import kotlinx.coroutines.CoroutineScope

/**
 * scope is only passed along; this class starts no coroutine itself.
 */
internal class ToggleVoucherSendFunction(
    val scope: CoroutineScope,
    val focusManager: FocusManager,
    val resolvedAmountKeyboardController: KeyboardCustomController,
    val canModify: Boolean,
    val overviewAuth: Boolean,
    val isAppring: Boolean,
    val currentBillDelegate: MutableState<CostRefundDailyBillDetail>,
    val onBillChange: (CostRefundDailyBillDetail) -> Unit,
    val onDirty: () -> Unit,
    val book: SaleDailyCreateBook,
    val onNavigate: (String, Map<String, Any?>) -> Unit,
    val bindItems: List<SaleDailySubjectBindItem>?,
    val currentBooksetDelegate: MutableState<SaleDailyLinkedBookset?>,
    val localSubjectsDelegate: MutableState<List<SaleDailySubjectItem>?>,
) : () -> Unit {
    /**
     * currentBooksetDelegate and localSubjectsDelegate are shared holders, so updates made through
     * them are seen by whoever created them, while bindItems is a fixed list reference.
     */
    override fun invoke() = toggleVoucherSend(scope, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillDelegate, onBillChange, onDirty, book, onNavigate, bindItems, currentBooksetDelegate, localSubjectsDelegate)
}
