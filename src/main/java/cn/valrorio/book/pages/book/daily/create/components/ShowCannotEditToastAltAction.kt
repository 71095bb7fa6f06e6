/*
 * Shows the cannot-edit toast from a no-argument callback. Its arguments bind by name, so
 * reordering the constructor or the target's parameters cannot mix up the three flags.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState

internal class ShowCannotEditToastAltAction(
    private val overviewAuth: Boolean,
    private val canModify: Boolean,
    private val isAppring: Boolean,
        private val currentBill: MutableState<CostRefundDailyBillDetail>,
) : (() -> Unit) {
    override fun invoke() {
        showCannotEditToast(
            overviewAuth = overviewAuth,
            canModify = canModify,
            isAppring = isAppring,
                currentBill = currentBill,
        )
    }
}
