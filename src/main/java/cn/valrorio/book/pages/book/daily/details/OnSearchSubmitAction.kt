/*
 * Bundles the search text, filter, tag selection, loading flags and paging state of the details
 * page into a no-argument callable. Calling it forwards all of them to onSearchSubmit.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

/** 搜索提交回调，携带页面状态转交给 onSearchSubmit。 */
internal class OnSearchSubmitAction(
    private val searchText: MutableState<String>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val selectedList: MutableState<List<DetailsDailySelectedTag>>,
    private val refreshToken: MutableIntState,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val billList: MutableState<List<DailyItemData>>,
    private val statisticsData: MutableState<DailyStatisticsData>,
    private val lastPage: MutableState<Boolean>,
    private val noMoreInDate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Holders are passed as objects, so onSearchSubmit sees and updates their live values.
     * loading, loadingMore, refreshing, lastPage and noMoreInDate share one type, so swapping any
     * two would compile silently and break the search flow.
     */
    override fun invoke() = onSearchSubmit(
        searchText,
        queryParams,
        selectedList,
        refreshToken,
        scope,
        loading,
        loadingMore,
        refreshing,
        pageNum,
        billList,
        statisticsData,
        lastPage,
        noMoreInDate
    )
}
