/*
 * Suspends while loadList reloads the subledger list for the given user and book-set id, writing
 * its results into the shared state holders passed in.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData

suspend fun statSubledgerPageOpenDatePicker11(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    subledgers: MutableState<List<SubledgerItemData>>,
    subledgerParam: MutableState<SubledgerParam>,
    dates: MutableState<List<String>>,
) {
    // Forwards every argument in the order loadList expects, adding a fixed true as the last one.
    loadList(
        userId,
        logger,
        bsId,
        isLoading,
        isRefreshing,
        subledgers,
        subledgerParam,
        dates,
        true
    )
}
