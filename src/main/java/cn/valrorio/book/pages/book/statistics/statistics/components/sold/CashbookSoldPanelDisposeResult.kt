/*
 * Saves the sold panel's state when its composition effect is disposed. Unless the statistics page
 * is exiting, dispose puts the list's scroll position and a snapshot of every state value into two
 * caches keyed by book id. It then removes the panel's show-event listener in all cases.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.statisticsPageExitInProgress
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil

/**
 * Keeps the live state holders themselves, so dispose reads their values as they are at disposal
 * time, not when this object was built.
 */
private class CashbookSoldPanelDisposeResult(
    private val cacheBookId: Long,
    private val listState: LazyListState,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val showEventSubscriptionId: String,
    private val billList: MutableState<List<Bill>>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val condition: MutableState<SoldStatCondition>,
    private val param: MutableState<SoldStatQueryParams>,
    private val showMore: MutableState<Boolean>,
    private val lastPage: MutableState<Boolean>,
    private val memberRole: MutableState<Bill.MemberRole?>,
    private val initialLoaded: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val priceTarget: MutableState<PriceTarget>
) : DisposableEffectResult {
    override fun dispose() {
        // 统计页正在退出时跳过缓存写入
        if (!statisticsPageExitInProgress) {
            // Stores the first visible item index with its pixel offset as a pair, and overwrites
            // any earlier entry for the same book id.
            soldListScrollCache[cacheBookId] =
                listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
            soldPanelStateCache[cacheBookId] = SoldPanelStateCache(
                billList.value,
                summaryData.value,
                condition.value,
                param.value,
                showMore.value,
                lastPage.value,
                memberRole.value,
                initialLoaded.value,
                pageNum.intValue,
                priceTarget.value,
                smoothList
            )
        }
        // Runs outside the exit check, so the subscription is dropped even when the caches are not
        // written.
        EventUtil.off("statistics-sold-show", showEventSubscriptionId)
    }
}
