/*
 * Turns the image-choosing step of the daily create form into a no-argument callback. The pending
 * images, edit flags and upload owner key are fixed when it is built, and each call forwards them.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

internal class ChooseImagesAction(
    private val pendingImages: List<DailyPendingImage>,
    private val focusManager: FocusManager,
    private val resolvedAmountKeyboardController: KeyboardCustomController,
    private val canModify: Boolean,
    private val overviewAuth: Boolean,
    private val isAppring: Boolean,
    private val currentBill: MutableState<CostRefundDailyBillDetail>,
    private val imageUploadOwnerKey: String,
) : (() -> Unit) {
    /**
     * Every call forwards the same captured list and flags. Only the value held in currentBill can
     * differ between calls.
     */
    override fun invoke() {
        dailyCreateSaleFormChooseImages(pendingImages, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth,
            isAppring, currentBill, imageUploadOwnerKey)
    }
}
