/*
 * Packages retryDailySaleImage as a lambda that takes only the pending image, with every other
 * argument fixed when the lambda is made.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController

/**
 * The Booleans are fixed at creation, but currentBillState stays shared, so later changes to it
 * remain visible.
 */
private fun RetryDailySaleImageAction(
    imageUploadOwnerKey: String,
    focusManager: FocusManager,
    resolvedAmountKeyboardController: KeyboardCustomController,
    canModify: Boolean,
    overviewAuth: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
) = { image: DailyPendingImage -> retryDailySaleImage(imageUploadOwnerKey, focusManager, resolvedAmountKeyboardController, canModify, overviewAuth, isAppring, currentBillState, image) }
