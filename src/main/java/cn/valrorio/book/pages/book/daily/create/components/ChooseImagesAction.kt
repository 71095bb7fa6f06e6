package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

/**
 * imageUploadOwnerKey ties chosen images to one owner. pendingImages is the list captured when the
 * action is built.
 */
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
     * Permission flags are forwarded so chooseImages can decide with the same inputs as the other
     * edit actions.
     */
    override fun invoke() {
        chooseImages(
            pendingImages = pendingImages,
            focusManager = focusManager,
            resolvedAmountKeyboardController = resolvedAmountKeyboardController,
            canModify = canModify,
            overviewAuth = overviewAuth,
            isAppring = isAppring,
            currentBill = currentBill,
            imageUploadOwnerKey = imageUploadOwnerKey,
        )
    }
}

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
