/*
 * Bundles the entry book, entry page type, backup filter, list state and the page's mutable state
 * into a (page, params) callback with the same shape as onNavigate. Each call passes the target
 * page name and parameter map, after all the captured values, to
 * cashbookDailyBillsPageNavigateChild. That function receives the holders themselves rather than
 * their current values.
 */
package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData

class NavigateChildHandler(
    private val entryBookId: Long,
    private val entryPageType: String,
    private val backupParams: DailyFilterParams,
    private val listState: LazyListState,
    private val title: MutableState<String>,
    private val pageType: MutableState<String>,
    private val billList: MutableState<List<DailyItemData>>,
    private val statisticsData: MutableState<DailyStatisticsData>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val childNavigationPending: MutableState<Boolean>,
    private val latestOnNavigate: State<(page: String, param: Map<String, Any>) -> Unit>,
) : (String, Map<String, Any>) -> Unit {
    override fun invoke(p1: String, p2: Map<String, Any>) {
        // p1 is the page name and p2 its parameter map; they go last, matching the called
        // function's parameter order.
        cashbookDailyBillsPageNavigateChild(
            entryBookId,
            entryPageType,
            backupParams,
            listState,
            title,
            pageType,
            billList,
            statisticsData,
            lastPage,
            pageNum,
            childNavigationPending,
            latestOnNavigate,
            p1,
            p2,
        )
    }
}
