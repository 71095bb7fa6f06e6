package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryFilterPanelParamView
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击清空“已选”按钮事件
 * @param scope
 * @param state
 * @param smoothList
 * @param loading
 * @param loadingMore
 * @param refreshing
 * @param pageNum
 * @param condition
 * @param summaryData
 * @param billList
 * @param lastPage
 */
private fun onClearSelectedClick(
    scope: CoroutineScope,
    state: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<HistoryCondition?>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    // Every filter list is emptied in the same edit, saletype goes back to an empty string and
    // brandInfo to a fresh BrandFilterInfo, so one change to the params covers the whole reset.
    state.editParams { next ->
        next.getcarPersons = listOf()
        next.salePersons = listOf()
        next.payPersons = listOf()
        next.payeePersons = listOf()
        next.filters = listOf()
        next.getcarChannels = listOf()
        next.carLabels = listOf()
        next.carports = listOf()
        next.payAccounts = listOf()
        next.customerSources = listOf()
        next.churus = listOf()
        next.reports = listOf()
        next.items = listOf()
        next.links = listOf()
        next.kaipiaos = listOf()
        next.hechePersons = listOf()
        next.saletype = ""
        next.loan = listOf()
        next.brandInfo = BrandFilterInfo()

        // Paging restarts at page 1, so the reload does not resume from the page reached under the
        // old filters.
        next.pageIndex = 1
    }
    // The params are edited before the launch, so the first-page load reads the cleared filters.
    scope.launch {
        loadFirstPage(
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            state,
            condition,
            summaryData,
            billList,
            lastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * This is a BoxScope extension, so it can only be called inside a Box; it draws the bill list with
 * the filter panel as its first item.
 */
@Composable
private fun BoxScope.History(
    smoothList: SmoothPagedListDataSource<Bill>,
    params: MutableState<HistoryQueryParams>,
    listState: LazyListState,
    flingBehavior: FlingBehavior,
    billList: MutableState<List<Bill>>,
    pageNum: MutableIntState,
    billListLoading: MutableState<Boolean>,
    panelParamView: HistoryFilterPanelParamView,
    filterPanelHintMap: List<Map<String, Any?>>,
    scope: CoroutineScope,
    loadFirstPage: MutableState<Boolean>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    keyboardController: KeyboardCustomController,
    filterPanelSimpleParams: Map<String, HistoryFilterPanelParamView>,
    filterPanelCurrentType: Long,
    topLoading: MutableState<Boolean>,
    billSelectIds: State<Boolean?>,
    innerFilterCurrentType: Long,
    innerFilterTmpType: Long,
    itemStackVisibility: Float,
    itemStackListState: MutableState<Boolean>,
    historyItemSelectMode: MutableState<Boolean>,
    btnRegEasySelect: MutableState<Boolean>,
    btnRegMultipleSelect: MutableState<Boolean>,
    btnRegClearSelected: MutableState<Boolean>,
    btnRegBillNumSelected: MutableState<Boolean>,
) {
    // 列表为空时背景为白色，否则为灰色
    val bgModifier = Modifier
        .fillMaxSize()
        .background(
            color = colorResource(
                id = if (billList.value.isEmpty()) R.color.color_FFFFFF else R.color.color_F0F0F0
            )
        )
    // The lambda is remembered per params holder, so SmoothPagedList keeps the same editParams
    // function while the same state is passed in.
    val editParams = remember(params) {
        { newParams: HistoryQueryParams -> params.editParams(newParams) }
    }
    // 加载下一页
    val loadMore: suspend (LoadMode) -> Unit = remember(billList, smoothList, pageNum, billListLoading) {
        { mode: LoadMode -> loadNextPage(smoothList, billList, pageNum, billListLoading, mode) }
    }
    // This is not remembered, so each recomposition builds a new item lambda with the current
    // billSelectIds, params and summaryData.
    val contentPaddingContain: @Composable LazyItemScope.(index: Int, item: Bill) -> Unit =
        { index, item ->
            HistoryLazyListItemView(
                index,
                item,
                billSelectIds = billSelectIds,
                billList = billList,
                params = params,
                scope = scope,
                summaryData = summaryData,
                btnRegBillNumSelected = btnRegBillNumSelected,
            )
        }
    // The key function is remembered with no keys, so the list keeps one key function for the life
    // of this composable.
    val key: (it: Bill) -> Any =
        remember {
            { it: Bill ->
                it.OrderId ?: it.hashCode()
            }
        }
    SmoothPagedList(
        sdataSource = smoothList,
        modifier = bgModifier,
        listState = listState,
        flingBehavior = flingBehavior,
        save = true,
        topBarHeight = 300.dp,
        bottomBarHeight = 107.dp,
        editParams = editParams,
        loadMore = loadMore,
        contentPaddingStart = {
            // 顶部筛选面板
            item {
                TopFilterLayout(
                    panelParamView,
                    filterPanelHintMap,
                    params,
                    billList,
                    scope,
                    smoothList,
                    pageNum,
                    loadFirstPage,
                    summaryData,
                    billListLoading,
                    keyboardController,
                    filterPanelSimpleParams,
                    filterPanelCurrentType,
                    billSelectIds,
                    innerFilterCurrentType,
                    innerFilterTmpType,
                    topLoading,
                    itemStackListState,
                    historyItemSelectMode,
                    btnRegEasySelect,
                    btnRegMultipleSelect,
                    btnRegClearSelected,
                )
            }
        },
        contentPaddingEnd = {
            // 底部留白
            item {
                // itemStackVisibility is used directly as a dp height, so a value of 0 leaves no
                // space after the last bill.
                Spacer(modifier = Modifier.height(itemStackVisibility.dp))
            }
        },
        contentPaddingContain = contentPaddingContain,
        key = key,
        selectContain = {
            BottomLayout(
                btnRegEasySelect = btnRegEasySelect,
            )
        },
    )
}
