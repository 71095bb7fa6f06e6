/*
 * Turns a row click into an openBillDetail call carrying the row's item and the shared search
 * state. Every field is passed through unchanged. latestOnNavigate is a State, so openBillDetail
 * can read the current navigation callback at click time rather than the one present when this
 * object was built.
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

internal class ItemClickAction(
    private val item: DailyItemData,
    private val scope: CoroutineScope,
    private val returnStateKey: String,
    private val backupParams: DailyFilterParams,
    private val listState: LazyListState,
    private val currentBookId: MutableState<Long?>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<SearchDailySelectedTag>>,
    private val statisticsData: MutableState<DailyStatisticsData?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val noMoreInDate: MutableState<Boolean>,
    private val childNavigationPending: MutableState<Boolean>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) : (DailyItemData) -> Unit {
    /**
     * The clicked argument is not read. openBillDetail receives the item fixed at construction,
     * which is why IndexedItemContent rebuilds this action whenever the row's data changes.
     */
    override fun invoke(clicked: DailyItemData) {
        openBillDetail(
            scope = scope,
            returnStateKey = returnStateKey,
            backupParams = backupParams,
            listState = listState,
            currentBookId = currentBookId,
            queryParams = queryParams,
            searchText = searchText,
            selectedList = selectedList,
            statisticsData = statisticsData,
            billList = billList,
            lastPage = lastPage,
            pageNum = pageNum,
            noMoreInDate = noMoreInDate,
            childNavigationPending = childNavigationPending,
            latestOnNavigate = latestOnNavigate,
            item = item,
        )
    }
}
