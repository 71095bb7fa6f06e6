/*
 * Wraps showCannotEditToast in a no-argument lambda; its Booleans are fixed when it is built,
 * while currentBillState stays shared and live.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState

private fun ShowCannotEditToastOnceMoreAction(
    overviewAuth: Boolean,
    canModify: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
) = { showCannotEditToast(overviewAuth, canModify, isAppring, currentBillState) }
