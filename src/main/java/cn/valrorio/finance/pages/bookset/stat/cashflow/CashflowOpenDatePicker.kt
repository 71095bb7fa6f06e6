/*
 * Delegates to loadList with every parameter unchanged plus a fixed final true, so callers need
 * not pass that flag.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.cashflow.components.item.CashflowItemData

/**
 * Being suspend, it must run in a coroutine and returns only when loadList returns.
 */
internal suspend fun openDatePickerLoad(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    cashflows: MutableState<List<CashflowItemData>>,
    latestQueryToken: MutableIntState,
    cashflowParam: MutableState<CashflowParam>,
    listVersion: MutableIntState
) {
    // The same state objects are passed on, so any writes loadList makes to them show up in the
    // caller's state.
    loadList(
        userId,
        logger,
        bsId,
        isLoading,
        isRefreshing,
        cashflows,
        latestQueryToken,
        cashflowParam,
        listVersion,
        true
    )
}
