package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockFilterPanelParamView
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Clears every selected filter, resets to the first page and reloads the list.
private fun cashbookStatisticsStockPanelOnClearSelectedClick(scope: CoroutineScope, param: MutableState<StockStatQueryParams>, smoothList: SmoothPagedListDataSource<Bill>, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, loadingRefresh: MutableState<Boolean>, pageNum: MutableIntState, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, billList: MutableState<List<Bill>>, lastPage: MutableState<Boolean>) {
    // The params are edited before the load is launched, so the first-page query reads the cleared
    // filters. pageIndex goes back to 1 because the old page number does not apply to the new
    // result set.
    cashbookStatisticsStockPanelEditParams(param, onEdit = {
        it.getcarPersons = emptyList()
        it.payPersons = emptyList()
        it.payeePersons = emptyList()
        it.filters = emptyList()
        it.getcarChannels = emptyList()
        it.carLabels = emptyList()
        it.carports = emptyList()
        it.payAccounts = emptyList()
        it.churus = emptyList()
        it.reports = emptyList()
        it.items = emptyList()
        it.links = emptyList()
        it.kaipiaos = emptyList()
        it.hechePersons = emptyList()
        it.saletype = ""
        it.loan = emptyList()
        it.brandInfo = BrandFilterInfo()
        it.pageIndex = 1
    })
    scope.launch {
        // Uses LoadMode.DIALOG, while the refresh path uses LoadMode.REFRESH. Both go through the
        // same first-page loader.
        cashbookStatisticsStockPanelLoadFirstPage(smoothList, loading, loadingMore, loadingRefresh, pageNum, param, condition, summaryData, billList, lastPage, mode = LoadMode.DIALOG)
    }
}
// Subscribes to the stock page "show" event while the panel is in composition.
private fun DisposableEffectScope.cashbookStatisticsStockPanelLambda97Lambda96(scope: CoroutineScope, flag: State<Boolean>, param: MutableState<StockStatQueryParams>, smoothList: SmoothPagedListDataSource<Bill>, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, loadingRefresh: MutableState<Boolean>, pageNum: MutableIntState, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, billList: MutableState<List<Bill>>, lastPage: MutableState<Boolean>, refreshKey: Long, lazyListState: LazyListState, hasMore: MutableState<Boolean>, fullReady: MutableState<Boolean>, paginationReady: MutableState<Boolean>): DisposableEffectResult {
    // The "show" event is registered once per effect run. The id is kept for matching removal in
    // onDispose.
    val id = EventUtil.on("statistics-stock-show") {
        // When the flag check fails, the event is dropped rather than queued, so a later check
        // does not replay it.
        if (!cashbookStatisticsStockPanelLambda17(flag)) return@on
        // The load is launched instead of run inline, so the event callback returns at once.
        scope.launch {
            cashbookStatisticsStockPanel3ShowEventSubscriptionId(param, smoothList, loading, loadingMore, loadingRefresh, pageNum, condition, summaryData, billList, lastPage)
        }
    }
    return onDispose {
        // Removing by the id that on returned drops only this panel's listener. Without it, each
        // time the panel re-enters composition another listener would be added.
        EventUtil.off("statistics-stock-show", id)
    }
}
/**
 * Reloads from the first page in REFRESH mode. It returns without waiting for the load to finish.
 */
private fun cashbookStatisticsStockPanelLambda162Lambda99Lambda98(scope: CoroutineScope, smoothList: SmoothPagedListDataSource<Bill>, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, loadingRefresh: MutableState<Boolean>, pageNum: MutableIntState, param: MutableState<StockStatQueryParams>, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, billList: MutableState<List<Bill>>, lastPage: MutableState<Boolean>) {
    scope.launch {
        cashbookStatisticsStockPanelLoadFirstPage(smoothList, loading, loadingMore, loadingRefresh, pageNum, param, condition, summaryData, billList, lastPage, mode = LoadMode.REFRESH)
    }
}
private fun LazyListScope.cashbookStatisticsStockPanelLambda162Lambda156Lambda142Lambda141(view: StockFilterPanelParamView, items: List<*>, loading: MutableState<Boolean>, scope: CoroutineScope, smoothList: SmoothPagedListDataSource<Bill>, pageNum: MutableIntState, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, billList: MutableState<List<Bill>>, param: MutableState<StockStatQueryParams>, controller: KeyboardCustomController, extras: Map<String, Any?>, refreshKey: Long, flag: State<Boolean>, extraKey: Long, lastPage: MutableState<Boolean>, showDialog: MutableState<Boolean>, showSheet: MutableState<Boolean>, showFilter: MutableState<Boolean>, showDate: MutableState<Boolean>, showBrand: MutableState<Boolean>, showTag: MutableState<Boolean>, selectedIndex: MutableIntState, editMode: MutableState<Boolean>) {
    // The filter panel is a single leading item, so it scrolls away with the bills instead of
    // staying pinned.
    item {
        cashbookStatisticsStockPanelLambda162Lambda156Lambda142Lambda141Lambda140(view, items, loading, scope, smoothList, pageNum, condition, summaryData, billList, param, controller, extras, refreshKey, flag, extraKey, lastPage, showDialog, showSheet, showFilter, showDate, showBrand, showTag, selectedIndex, editMode, this)
    }
}
// Content of the refresher: the paged bill list with the filter panel as its leading item.
@Composable
fun BoxScope.cashbookStatisticsStockPanelLambda162Lambda156(smoothList: SmoothPagedListDataSource<Bill>, loading: MutableState<Boolean>, listState: LazyListState, flingBehavior: FlingBehavior, billList: MutableState<List<Bill>>, pageNum: MutableIntState, param: MutableState<StockStatQueryParams>, view: StockFilterPanelParamView, items: List<*>, scope: CoroutineScope, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, controller: KeyboardCustomController, extras: Map<String, Any?>, refreshKey: Long, flag: State<Boolean>, lastPage: MutableState<Boolean>, extraKey: Long, spacing: Float, showDialog: MutableState<Boolean>, showSheet: MutableState<Boolean>, showFilter: MutableState<Boolean>, showDate: MutableState<Boolean>, showBrand: MutableState<Boolean>, showTag: MutableState<Boolean>, selectedIndex: MutableIntState, editMode: MutableState<Boolean>, confirmDelete: MutableState<Boolean>) {
    // Keyed on the loading holder for the same reason. The background below is white while the
    // bill list is empty and grey once it has bills.
    SmoothPagedList(source = smoothList, onRefresh = remember(loading) {
        cashbookStatisticsStockPanel4Action1(loading)
    }, modifier = Modifier
        .fillMaxSize()
        .background(
            colorResource(if (cashbookStatisticsStockPanelLambda19(billList = billList).isEmpty()) R.color.color_FFFFFF else R.color.color_F0F0F0)
        ),
        state = listState,
        flingBehavior = flingBehavior,
        paddingTop = 300.dp,
        itemHeight = 107.dp,
        itemHeaderVisible = true,
        onLoadMore = remember(billList, smoothList, pageNum, param) {
            // The keys are state holders whose references stay the same across recomposition. The
            // callback is usually built once and still reads the current page, params and list
            // through .value.
            cashbookStatisticsStockPanel4Action2(smoothList, billList, pageNum, param)
        },
        beforeContent = {
            cashbookStatisticsStockPanelLambda162Lambda156Lambda142Lambda141(view, items, loading, scope, smoothList, pageNum, condition, summaryData, billList, param, controller, extras, refreshKey, flag, extraKey, lastPage, showDialog, showSheet, showFilter, showDate, showBrand, showTag, selectedIndex, editMode)
        },
        itemSpacing = {
            cashbookStatisticsStockPanelLambda162Lambda156Lambda145Lambda144(spacing, this)
        },
        header = {
            cashbookStatisticsStockPanelLambda162Lambda156Lambda146(showDialog, this)
        },
        listKey = {
            cashbookStatisticsStockPanelLambda162Lambda156Lambda148Lambda147(it)
        }, itemContent = { index, item ->
            cashbookStatisticsStockPanelLambda162Lambda156Lambda155(flag, billList, loading, scope, summaryData, confirmDelete, this, index, item)
        })
}
