/*
 * Wraps showCannotEditToast as a no-argument callback over captured edit flags and the live bill
 * state.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState

internal class ShowCannotEditToastAction(
    private val overviewAuth: Boolean,
    private val canModify: Boolean,
    private val isAppring: Boolean,
        private val currentBill: MutableState<CostRefundDailyBillDetail>,
) : (() -> Unit) {
    override fun invoke() {
        // The three Booleans go by position, so their order must match showCannotEditToast's
        // parameters.
        showCannotEditToast(overviewAuth, canModify, isAppring, currentBill)
    }
}
