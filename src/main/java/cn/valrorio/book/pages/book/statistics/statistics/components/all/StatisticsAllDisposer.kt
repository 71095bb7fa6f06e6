/*
 * Used as the result of a DisposableEffect, this saves the all-bills panel state when that effect
 * is disposed and removes the panel's show-event subscription. It holds the state holders
 * themselves and reads their values only inside dispose, so the saved snapshot reflects the state
 * at teardown. The scroll position and the panel state go into two separate caches, both keyed by
 * the book id.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.statisticsPageExitInProgress
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil

class StatisticsAllDisposer(
    private val cacheBookId: Long,
    private val listState: LazyListState,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val showEventSubscriptionId: String,
    private val billList: MutableState<List<Bill>>,
    private val summaryData: MutableState<StatStatisticsSummaryData>,
    private val condition: MutableState<AllCondition>,
    private val param: MutableState<AllQueryParams>,
    private val showMore: MutableState<Boolean>,
    private val lastPage: MutableState<Boolean>,
    private val memberRole: MutableState<String>,
    private val initialLoaded: MutableState<Boolean>,
    private val pageNum: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // Keep scroll position and panel state for this book unless the whole statistics page is closing
        if (!statisticsPageExitInProgress) {
            // Stores the first visible item's index and its pixel offset as a pair. For example,
            // (12, 40) means item 12 scrolled 40 px, which is enough to locate the same spot
            // again.
            allListScrollCache[cacheBookId] = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
            // Overwrites any earlier entry for this book. The paged data source is stored as the
            // same object, while the other fields hold their current values.
            allPanelStateCache[cacheBookId] = AllPanelStateCache(
                billList = billList.value,
                summaryData = summaryData.value,
                condition = condition.value,
                param = param.value,
                showMore = showMore.value,
                lastPage = lastPage.value,
                memberRole = memberRole.value,
                initialLoaded = initialLoaded.value,
                pageNum = pageNum.intValue,
                smoothList = smoothList,
            )
        }
        // This runs outside the guard, so the subscription is removed whether or not state was
        // cached, including when the whole page is closing.
        EventUtil.off("statistics-all-show", showEventSubscriptionId)
    }
}
