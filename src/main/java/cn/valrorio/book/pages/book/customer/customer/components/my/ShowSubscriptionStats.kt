/*
 * Suspending pass-through that calls refreshHeaderStats with the same logger, bookInfo, param,
 * orders and alarmNum, matched by parameter name so same-typed counters cannot swap.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

suspend fun showSubscriptionStats(
    logger: Logger,
    bookInfo: MutableState<MyBookInfo>,
    param: MutableState<MyParam>,
    orders: MutableIntState,
    alarmNum: MutableIntState
) {
    refreshHeaderStats(
        logger = logger,
        bookInfo = bookInfo,
        param = param,
        orders = orders,
        alarmNum = alarmNum
    )
}
