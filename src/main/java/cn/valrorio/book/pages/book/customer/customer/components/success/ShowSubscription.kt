/*
 * Forwards logger, book, alarmNum and bindMode unchanged to refreshAlarmNum and does nothing else,
 * so its effects are exactly those of that call.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

suspend fun showSubscription(
    logger: Logger?,
    book: MutableState<SuccessBookInfo>,
    alarmNum: MutableIntState,
    bindMode: Boolean,
) {
    refreshAlarmNum(logger, book, alarmNum, bindMode)
}
