/*
 * Bundles the details page's shared Compose state holders, coroutine scope, list position and
 * navigation callback into a no-argument callable, so a pick handler can be passed around as a
 * plain value. Calling it forwards every captured field, in order, to onItemPick, which does all
 * the work. The object keeps no state of its own and reads nothing until it is invoked.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

/** 条目选择回调，携带页面状态转交给 onItemPick。 */
internal class OnItemPickAction(
    private val scope: CoroutineScope,
    private val itemCallbackId: String,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<DetailsDailySelectedTag>>,
    private val refreshToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val billList: MutableState<List<DailyItemData>>,
    private val statisticsData: MutableState<DailyStatisticsData>,
    private val lastPage: MutableState<Boolean>,
    private val noMoreInDate: MutableState<Boolean>,
    private val currentBookId: MutableState<Long>,
    private val returnStateKey: String,
    private val backupParams: DailyFilterParams,
    private val listState: LazyListState,
    private val childNavigationPending: MutableState<Boolean>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    /**
     * The state holders are passed as objects, not as their values, so onItemPick reads and writes
     * whatever they hold at call time. Several arguments share the type MutableState<Boolean>, so
     * a reordering would still compile but would pass the wrong flag.
     */
    override fun invoke() = onItemPick(
        scope,
        itemCallbackId,
        queryParams,
        searchText,
        selectedList,
        refreshToken,
        loading,
        loadingMore,
        refreshing,
        pageNum,
        billList,
        statisticsData,
        lastPage,
        noMoreInDate,
        currentBookId,
        returnStateKey,
        backupParams,
        listState,
        childNavigationPending,
        latestOnNavigate
    )
}
