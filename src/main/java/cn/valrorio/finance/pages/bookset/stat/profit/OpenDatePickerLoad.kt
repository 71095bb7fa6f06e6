/*
 * Bundles one user's id, a logger and the page's mutable Compose state holders, so that one
 * suspend call can start the profit list load as a manual refresh.
 */
package cn.valrorio.finance.pages.bookset.stat.profit

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.profit.components.item.ProfitItemData

internal class OpenDatePickerLoad(
    private val userId: Long,
    private val logger: Logger,
    private val bsId: MutableLongState,
    private val isLoading: MutableState<Boolean>,
    private val isRefreshing: MutableState<Boolean>,
    private val profits: MutableState<List<ProfitItemData>>,
    private val latestQueryToken: MutableIntState,
    private val profitParam: MutableState<ProfitParam>,
    private val listVersion: MutableIntState,
) {
    suspend fun run() {
        // The state objects are passed by reference, so any changes the loader makes to them reach
        // whoever holds them; isManualRefresh is always true here.
        statProfitPageLoadList(
            userId = userId,
            logger = logger,
            bsId = bsId,
            isLoading = isLoading,
            isRefreshing = isRefreshing,
            profits = profits,
            latestQueryToken = latestQueryToken,
            profitParam = profitParam,
            listVersion = listVersion,
            isManualRefresh = true,
        )
    }
}
