/*
 * Handles pull-to-refresh by calling loadFirstPage in REFRESH mode with the list, paging, param,
 * condition, summary and bill states. It skips the syncParam and price-target steps that
 * InitialLoad and ParamReload run first. The page is therefore fetched again with param's current
 * value as it is.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * RefreshLoad — 下拉刷新。
 * 以 REFRESH 模式重新加载首页。
 */
class RefreshLoad(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val param: MutableState<SoldStatQueryParams>,
    private val condition: MutableState<SoldStatCondition>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) {
    /**
     * There is no active or loaded check, so a refresh can start at any time, even before
     * InitialLoad has run.
     */
    suspend operator fun invoke() {
        // The arguments match ParamReload's call exactly, and only the mode differs. Any
        // difference in how the loading and refreshing flags behave comes from loadFirstPage.
        loadFirstPage(
            dataSource = smoothList,
            isLoadingState = loading,
            isPendingState = loadingMore,
            isRefreshingState = refreshing,
            pageNumState = pageNum,
            queryParamState = param,
            conditionState = condition,
            summaryState = summaryData,
            billsState = billList,
            isLastPageState = lastPage,
            mode = LoadMode.REFRESH
        )
    }
}
