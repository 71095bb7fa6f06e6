package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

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
