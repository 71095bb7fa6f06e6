/*
 * Bundles the Compose states of the sold-bills panel so that one suspend call can start a
 * first-page load. The constructor only keeps references. execute passes every one of them to
 * loadFirstPage, so anything that call writes ends up in the caller's own states.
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
 * Owns no data of its own. loadingMore is handed over as isPendingState, and the other states keep
 * their matching roles.
 */
internal class OnPriceTypeClickCallbackLoader(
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
     * Must run inside a coroutine. Each call runs loadFirstPage once with LoadMode.DIALOG, and
     * callers cannot choose another mode.
     */
    suspend fun execute() {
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
            mode = LoadMode.DIALOG
        )
    }
}
