/*
 * Cleanup for the profits panel, run when it leaves composition. It always unsubscribes the sort
 * listener. Unless the whole statistics page is exiting, it saves the panel state through
 * saveCache and stores the list scroll position under cacheBookId, so a later visit can restore
 * both. It then hides the loading indicator and, if a page visit was recorded, reports leaving the
 * page.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.profits.profits.statistics.ProfitsStatisticsData
import cn.valrorio.book.pages.book.statistics.statistics.statisticsPageExitInProgress
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

internal class ProfitsPanelDispose(
    private val sortEvent: String,
    private val sortSubscription: String,
    private val cacheBookId: Long,
    private val listState: LazyListState,
    private val bookId: MutableState<Long>,
    private val loaded: MutableState<Boolean>,
    private val dateType: MutableState<String>,
    private val startDate: MutableState<String>,
    private val endDate: MutableState<String>,
    private val positive: MutableState<String>,
    private val positiveOptions: MutableState<List<String>>,
    private val summary: MutableState<ProfitsStatisticsData>,
    private val list: MutableState<List<ProfitMemberData>>,
    private val latestPageVisitId: State<Int>
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(sortEvent, sortSubscription)
        // Nothing is cached while the statistics page itself is exiting.
        if (!statisticsPageExitInProgress) {
            saveCache(
                bookId,
                loaded,
                dateType,
                startDate,
                endDate,
                positive,
                positiveOptions,
                summary,
                list
            )
            profitsScrollCacheByBook[cacheBookId] =
                listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        }
        Uni.hideLoading()
        // 有访问记录时通知后端离开页面
        val pageVisitId = latestPageVisitId.value
        // visitMemberProfitsPage yields 0 on failure, so a failed visit never sends a leave call.
        if (pageVisitId > 0) {
            // dispose cannot suspend, so the call is launched on profitsLifecycleScope, and
            // runCatching discards any error.
            profitsLifecycleScope.launch {
                runCatching {
                    systemService.leavePage(pageVisitId)
                }
            }
        }
    }
}
