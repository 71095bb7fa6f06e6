/*
 * Wraps the search text and the page's filter, tag, paging, list and loading holders in a
 * no-argument callback that forwards them to cashbookDailySearchSearchPageOnSearchSubmit. It needs
 * neither a picker controller nor navigation state. Since the holders themselves are kept, a
 * submit uses whatever text and filters are current when it fires.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

/**
 * Fields are private vals fixed at construction; only the contents of the holders change between
 * submits.
 */
internal class SearchPageSearchSubmitAction(
    private val searchText: MutableState<String>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val selectedList: MutableState<List<SearchDailySelectedTag>>,
    private val refreshToken: MutableIntState,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val billList: MutableState<List<DailyItemData>>,
    private val statisticsData: MutableState<DailyStatisticsData>,
    private val lastPage: MutableState<Boolean>,
    private val noMoreInDate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Invoke adds no checks of its own, so every submit reaches the forwarded function.
     */
    override fun invoke() {
        // Named arguments keep the thirteen holders matched to their parameters even if either
        // list is reordered.
        cashbookDailySearchSearchPageOnSearchSubmit(
            searchText = searchText,
            queryParams = queryParams,
            selectedList = selectedList,
            refreshToken = refreshToken,
            scope = scope,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            billList = billList,
            statisticsData = statisticsData,
            lastPage = lastPage,
            noMoreInDate = noMoreInDate,
        )
    }
}
