/*
 * Saves the daily panel's scroll position and state values into per-book caches when Compose
 * disposes the effect that returned this object, then detaches the panel's statistics-daily-show
 * subscription. The constructor captures the state holders themselves, so dispose reads their
 * values as they stand at that moment, not when the object was built.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.pages.book.statistics.statistics.statisticsPageExitInProgress
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.EventUtil

/**
 * Returned from a DisposableEffect; Compose calls dispose once when that effect leaves composition
 * or its keys change.
 */
internal class DailyPanelDisposeEffect(
    private val cacheBookId: Long,
    private val listState: LazyListState,
    private val smoothList: SmoothPagedListDataSource<DailyItemData>,
    private val showEventSubscriptionId: String,
    private val billList: MutableState<List<DailyItemData>>,
    private val summaryData: MutableState<DailySummaryData>,
    private val condition: MutableState<DailyStatisticsCondition>,
    private val param: MutableState<DailyStatisticsParams>,
    private val showMore: MutableState<Boolean>,
    private val lastPage: MutableState<Boolean>,
    private val initialLoaded: MutableState<Boolean>,
    private val pageNum: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // The panel state is only kept for later when the statistics page itself is not being left.
        if (!statisticsPageExitInProgress) {
            // Stored as (firstVisibleItemIndex, firstVisibleItemScrollOffset) under the book id;
            // item 12 scrolled 40 px in gives 12 to 40.
            dailyListScrollCache[cacheBookId] =
                listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
            // Each state is unwrapped to its current value, but smoothList is kept as the same
            // data source object.
            dailyPanelStateCache[cacheBookId] = DailyPanelStateCache(
                billList = billList.value,
                summaryData = summaryData.value,
                condition = condition.value,
                param = param.value,
                showMore = showMore.value,
                lastPage = lastPage.value,
                initialLoaded = initialLoaded.value,
                pageNum = pageNum.intValue,
                smoothList = smoothList,
            )
        }
        // Runs whether or not the caches were written, so the subscription ends with the panel.
        EventUtil.off("statistics-daily-show", showEventSubscriptionId)
    }
}
