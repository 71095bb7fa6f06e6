/*
 * Forwards the cancel request to booksetCheckoutPageCancelCheckout, passing the user, logger and
 * state holders through unchanged.
 */
package cn.valrorio.finance.pages.bookset.checkout

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

// 取消指定月份的结账，交给页面的 cancelCheckout 处理
suspend fun cancelCheckoutRequest(
    dateText: String?,
    userId: Long,
    logger: Logger,
    bsId: MutableState<Long>,
    months: MutableState<List<CheckoutMonthItem>>,
    checkouts: MutableState<List<String>>
) {
    // The argument order differs here: dateText moves from the first parameter to the last
    // argument.
    booksetCheckoutPageCancelCheckout(userId, logger, bsId, months, checkouts, dateText)
}
