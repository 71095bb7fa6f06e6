/*
 * Reloads the first page after the filters change. It syncs the param state, snapshots it,
 * resolves the price target from that snapshot, then calls loadFirstPage in NORMAL mode with its
 * states. Unlike InitialLoad it has no active or already-loaded check. It also leaves the book id
 * and the member role untouched.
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
 * ParamReload — 重新按当前筛选条件加载。
 * 同步查询参数、解析价格目标，然后以 NORMAL 模式重新加载首页。
 */
class ParamReload(
    private val param: MutableState<SoldStatQueryParams>,
    private val priceTarget: MutableState<SoldPriceTarget>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<SoldStatCondition>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) {
    /**
     * No guard runs here, so each call starts a fresh first-page load.
     */
    suspend operator fun invoke() {
        param.syncParam()
        // The snapshot is taken after syncParam, so the price target is resolved from the params
        // as they stand after that call.
        val requestSnapshot = param.currentParams()
        param.resolvePriceTarget(priceTarget, requestSnapshot)
        // NORMAL mode is the same mode InitialLoad uses, while RefreshLoad passes REFRESH with an
        // otherwise identical set of states.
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
            mode = LoadMode.NORMAL
        )
    }
}
