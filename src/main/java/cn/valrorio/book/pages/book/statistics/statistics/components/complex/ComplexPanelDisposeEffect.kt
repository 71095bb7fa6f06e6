/*
 * Runs when the complex panel's effect is disposed. Unless the statistics page is exiting, it
 * saves the list scroll position and a snapshot of the panel's state into caches keyed by book id.
 * It then always drops the panel's show-event subscription. Each saved value is read from its
 * state holder at dispose time, so the cache holds whatever the panel last showed.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.statisticsPageExitInProgress
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil

/**
 * onDispose:统计页未在退出时，缓存列表滚动位置与面板状态；随后取消「statistics-complex-show」事件订阅
 */
internal class ComplexPanelDisposeEffect(
    private val cacheBookId: Long,
    private val listState: LazyListState,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val showEventSubscriptionId: String,
    private val billList: MutableState<List<Bill>>,
    private val summaryData: MutableState<StatComplexSummaryData>,
    private val condition: MutableState<ComplexCondition>,
    private val param: MutableState<ComplexQueryParams>,
    private val selectedList: MutableState<List<ComplexSelectedTagItem>>,
    private val showMore: MutableState<Boolean>,
    private val lastPage: MutableState<Boolean>,
    private val memberRole: MutableState<String>,
    private val initialLoaded: MutableState<Boolean>,
    private val pageNum: MutableIntState
) : DisposableEffectResult {
    /**
     * Compose calls this when the owning DisposableEffect leaves composition or restarts, and it
     * works only from values captured in the constructor.
     */
    override fun dispose() {
        // When the exit flag is set nothing is written, so earlier cache entries for this book
        // stay untouched.
        if (!statisticsPageExitInProgress) {
            // 按账本记下滚动位置和面板状态，回到面板时用于恢复
            complexListScrollCache[cacheBookId] = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
            // Keyed by the same book id as the scroll pair, which holds index then offset: a first
            // visible item 12 scrolled 40 px gives 12 to 40.
            complexPanelStateCache[cacheBookId] = ComplexPanelStateCache(
                billList = billList.value,
                summaryData = summaryData.value,
                condition = condition.value,
                param = param.value,
                selectedList = selectedList.value,
                showMore = showMore.value,
                lastPage = lastPage.value,
                memberRole = memberRole.value,
                initialLoaded = initialLoaded.value,
                pageNum = pageNum.intValue,
                smoothList = smoothList,
            )
        }
        // Runs on both paths, so the subscription with this id is removed even while the page is
        // exiting.
        EventUtil.off("statistics-complex-show", showEventSubscriptionId)
    }
}
