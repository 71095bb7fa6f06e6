/*
 * Wraps the search state holders and coroutine scope in a no-argument callable, so each call hands
 * the same set of holders to clearSelected. The callable keeps no state of its own, and it can be
 * called any number of times.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

/**
 * Each field is a state holder, not a value, so clearSelected sees whatever the holders contain
 * when invoke runs, not their contents when this object was built.
 */
private class ClearSelectedAction(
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
    override fun invoke() {
        clearSelected(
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
            noMoreInDate = noMoreInDate
        )
    }
}
