/*
 * Turns a label picker controller plus the search page's filter, tag, paging, list and loading
 * holders into a no-argument callback. Its invoke passes them all to
 * cashbookDailySearchSearchPageOnSaleTypePick. Unlike the item and person pick actions, it takes
 * no navigation callback, return key, book id or list scroll state.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

/**
 * Holders are stored by reference, so each call acts on the page's current state rather than the
 * state at construction.
 */
internal class SearchPageSaleTypePickAction(
    private val labelPickerController: LabelPickerController,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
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
     * The call order of parameters differs from the item and person actions; only the names
     * matter.
     */
    override fun invoke() {
        // Named arguments bind each holder to its matching parameter regardless of position.
        cashbookDailySearchSearchPageOnSaleTypePick(
            labelPickerController = labelPickerController,
            queryParams = queryParams,
            searchText = searchText,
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
