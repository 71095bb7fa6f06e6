/*
 * Turns retrying one pending image into a (DailyPendingImage) -> Unit callback, so one instance
 * built with the owner key and edit flags can be called for any image.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

internal class RetryDailyCostImageAction(
    private val imageUploadOwnerKey: String,
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
) : (DailyPendingImage) -> Unit {
    /**
     * The image passed in goes last, after the captured owner key and flags.
     */
    override fun invoke(p0: DailyPendingImage) {
        dailyCreateSaleFormRetryDailySaleImage(imageUploadOwnerKey, focusManager, resolvedAmountKeyboardController, canModify,
            overviewAuth, isAppring, currentBill, p0)
    }
}
