/*
 * Bundles the search page's shared state holders into one object whose invoke forwards all of them
 * to cashbookDailySearchSearchPageOnItemPick, so it can be handed anywhere a no-argument callback
 * is expected. It stores the MutableState and MutableIntState holders themselves, not their
 * values. Each call therefore sees the filter, tags, list, paging and loading flags as they are at
 * that moment, and any writes the forwarded function makes reach the same holders the page reads.
 * itemCallbackId, returnStateKey and backupParams are plain values fixed when the object is built.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is a private val, so the holders an instance refers to never change after
 * construction; only their contents vary between calls.
 */
internal class SearchPageItemPickAction(
    private val scope: CoroutineScope,
    private val itemCallbackId: String,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<SearchDailySelectedTag>>,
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
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) : () -> Unit {
    /**
     * Each invocation does nothing itself beyond forwarding, so any behaviour change belongs in
     * cashbookDailySearchSearchPageOnItemPick.
     */
    override fun invoke() {
        // Arguments are passed by name, so reordering the constructor parameters cannot swap which
        // holder reaches which parameter.
        cashbookDailySearchSearchPageOnItemPick(
            scope = scope,
            itemCallbackId = itemCallbackId,
            queryParams = queryParams,
            searchText = searchText,
            selectedList = selectedList,
            refreshToken = refreshToken,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            billList = billList,
            statisticsData = statisticsData,
            lastPage = lastPage,
            noMoreInDate = noMoreInDate,
            currentBookId = currentBookId,
            returnStateKey = returnStateKey,
            backupParams = backupParams,
            listState = listState,
            childNavigationPending = childNavigationPending,
            latestOnNavigate = latestOnNavigate,
        )
    }
}
