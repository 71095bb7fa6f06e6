/*
 * Packs the search page's filter, tag, paging, list and loading holders, along with a person
 * callback id and navigation state, into a no-argument callback whose invoke hands them all to
 * cashbookDailySearchSearchPageOnPersonPick. Because references to the holders are kept rather
 * than snapshots, every call works on the page's current state, and writes by the forwarded
 * function appear wherever the page reads those holders. personCallbackId, returnStateKey and
 * backupParams do not track later changes; they stay as passed in.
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
 * All fields are private vals, so one instance is tied to one set of holders for its whole life; a
 * new set of holders needs a new instance.
 */
internal class SearchPagePersonPickAction(
    private val scope: CoroutineScope,
    private val personCallbackId: String,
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
     * No logic runs here besides the forward, so the effect of a pick is decided entirely by the
     * called function.
     */
    override fun invoke() {
        // Passing by name guards against mixing up the many same-typed MutableState<Boolean>
        // flags.
        cashbookDailySearchSearchPageOnPersonPick(
            scope = scope,
            personCallbackId = personCallbackId,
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
