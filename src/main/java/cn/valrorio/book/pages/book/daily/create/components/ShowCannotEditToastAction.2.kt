package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState

/**
 * Returns a lambda that shows the cannot-edit toast using the captured permission flags.
 */
private fun ShowCannotEditToastAction(
    overviewAuth: Boolean,
    canModify: Boolean,
    isAppring: Boolean,
    currentBillState: MutableState<CostRefundDailyBillDetail?>,
) = { showCannotEditToast(overviewAuth, canModify, isAppring, currentBillState) }
