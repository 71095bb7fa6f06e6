/*
 * Reloads the balance list after a date is picked by passing every state holder to loadList with
 * its last flag set to true, and returns whatever loadList returns.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.balance

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun loadAfterDatePick(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    balances: MutableState<List<AssistcheckBalanceItem>>,
    typeId: MutableState<Any?>,
    sdate: MutableState<String>,
    edate: MutableState<String>,
    keyword: MutableState<String>
) = loadList(userId, logger, bsId, isLoading, balances, typeId, sdate, edate, keyword, true)
