/*
 * Loads the balance list for the date picker by passing every state holder to loadList, which
 * reads and writes them. The call suspends until loadList returns.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData

suspend fun openDatePickerLoad(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    balances: MutableState<List<BalanceItemData>>,
    balanceParam: MutableState<BalanceParam>,
    subjectItems: MutableState<List<SubjectOption>>,
    dates: MutableState<List<String>>,
    selectedList: MutableState<List<SelectedItem>>,
) {
    // The final true is the only value this wrapper adds; all other arguments pass through
    // unchanged.
    loadList(
        userId,
        logger,
        bsId,
        isLoading,
        isRefreshing,
        balances,
        balanceParam,
        subjectItems,
        dates,
        selectedList,
        true,
    )
}
