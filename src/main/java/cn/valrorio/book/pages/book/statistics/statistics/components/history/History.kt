package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistorySelectedTagItem
import cn.valrorio.common.models.BrandFilterInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryFilterPanelParamView
import cn.valrorio.common.components.SmoothPagedList
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryStatisticsStatCard
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsAmountItem
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsLineItem
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

// Date and price handlers of the history panel that update the query parameters and start a
// first-page reload, plus the price keyboard or modal that feeds them.

internal fun onDatePickerSingleConfirm(
    scope: CoroutineScope,
    panelDateDialogShown: MutableState<Boolean>,
    panelParams: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelLoadingMore: MutableState<Boolean>,
    panelRefreshing: MutableState<Boolean>,
    panelPageNum: MutableIntState,
    panelCondition: MutableState<HistoryCondition>,
    panelSummaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    panelBillList: MutableState<List<Bill>>,
    panelLastPage: MutableState<Boolean>,
    result: DatePickerSingleResult
) {
    // Close the dialog before any early return, so it closes even when the picked date is rejected
    // or unchanged.
    setDialogShown(panelDateDialogShown, false)
    val normalized = result.date.normalizeDateForPicker()
    // A blank result means the date could not be normalized, so the params are left untouched.
    if (normalized.isBlank()) return
    val current = panelParams(panelParams)
    // The same single day is already the whole range, so skip the reload and its request.
    if (current.startDate == normalized && current.endDate == normalized) return
    editParams(panelParams) {
        it.startDate = normalized
        it.endDate = normalized
        // A changed filter restarts paging from the first page.
        it.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(
            smoothList,
            panelLoading,
            panelLoadingMore,
            panelRefreshing,
            panelPageNum,
            panelParams,
            panelCondition,
            panelSummaryData,
            panelBillList,
            panelLastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * Validates one edited price bound, keeps min ≤ max, then reloads the first page.
 */
private fun commitPrice(
    scope: CoroutineScope,
    panelParams: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelLoadingMore: MutableState<Boolean>,
    panelRefreshing: MutableState<Boolean>,
    panelPageNum: MutableIntState,
    panelCondition: MutableState<HistoryCondition>,
    panelSummaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    panelBillList: MutableState<List<Bill>>,
    panelLastPage: MutableState<Boolean>,
    isStart: Boolean,
    raw: String
) {
    val value = normalizePriceInput(raw)
    val validValue = isValidPriceInput(value)
    // Invalid input shows a toast and leaves the params and list as they were.
    if (!validValue) { Uni.showToast("请输入正确金额"); return }
    // Only the edited bound takes the new value. The other bound is read back from the current
    // params, so the range is always rebuilt from both sides.
    var start = if (isStart) value else panelParams(panelParams).startPrice
    var end = if (isStart) panelParams(panelParams).endPrice else value
    // Swap only when both bounds parse as numbers, so an empty or non-numeric bound never triggers
    // it. For example, entering a minimum of "500" while the maximum is "200" stores start "200"
    // and end "500".
    val sValue = start.toDoubleOrNull()
    val eValue = end.toDoubleOrNull()
    // Keep the range ordered: swap when the minimum exceeds the maximum.
    if (sValue != null && eValue != null && sValue > eValue) {
        run { val t = start; start = end; end = t }
    }
    editParams(panelParams) {
        it.startPrice = start
        it.endPrice = end
        // Reset paging because the price range changed.
        it.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(
            smoothList,
            panelLoading,
            panelLoadingMore,
            panelRefreshing,
            panelPageNum,
            panelParams,
            panelCondition,
            panelSummaryData,
            panelBillList,
            panelLastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * Prefers the custom keyboard. Without a controller it falls back to an editable modal with the
 * same 10-character limit.
 */
private fun openPriceKeyboard(
    keyboardController: KeyboardCustomController?,
    panelParams: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelLoadingMore: MutableState<Boolean>,
    panelRefreshing: MutableState<Boolean>,
    panelPageNum: MutableIntState,
    panelCondition: MutableState<HistoryCondition>,
    panelSummaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    panelBillList: MutableState<List<Bill>>,
    panelLastPage: MutableState<Boolean>,
    isStart: Boolean
) {
    val title = if (isStart) "车辆成本最小值" else "车辆成本最大值"
    val params = panelParams(panelParams)
    val currentValue = if (isStart) params.startPrice else params.endPrice
    if (keyboardController != null) {
        keyboardController.open(
            KeyboardCustomOptions(
                panelType = KeyboardCustomPanelType.NUMX,
                inputType = KeyboardCustomInputType.DIGIT,
                title = title,
                label = title,
                content = currentValue,
                placeholder = "请输入金额",
                maxLength = 10,
                confirmColor = Color(0xFFC40000),
                unit = "元",
                allowNegative = false,
                autoFocus = true,
                shouldAutoDismissAfterSubmit = true,
                showCancel = false,
                onSubmit = { value ->
                    commitPrice(
                        scope, panelParams, smoothList, panelLoading, panelLoadingMore, panelRefreshing, panelPageNum,
                        panelCondition, panelSummaryData, panelBillList, panelLastPage, isStart, value
                    )
                }
            )
        )
        // Return here so the modal fallback is never shown alongside the custom keyboard.
        return
    }
    Uni.showModal(
        title = title,
        content = currentValue,
        editable = true,
        placeholderText = "请输入金额",
        maxLength = 10,
        success = { res: UniShowModalResult ->
            if (res.confirm) {
                // Runs only on confirm. Modal text goes through the same validation and swap as
                // keyboard input.
                commitPrice(
                    scope, panelParams, smoothList, panelLoading, panelLoadingMore, panelRefreshing, panelPageNum,
                    panelCondition, panelSummaryData, panelBillList, panelLastPage, isStart, res.content
                )
            }
        }
    )
}

/**
 * 全选操作
 */
private fun cashbookStatisticsHistoryPanelOnSelectAllClick(
    scope: CoroutineScope,
    param: MutableState<HistoryQueryParams>,
    billList: MutableState<List<Bill>>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    lastPage: MutableState<Boolean>
) {
    val old = cashbookStatisticsHistoryPanelParams(param).selectAll
    val newSelect = !old
    // 按 billId 收集排除列表（selectAll 为 true 表示全选）
    val ignore = mutableListOf<Long>()
    val billsSnapshot = cashbookStatisticsHistoryPanelBillList(billList)
        .map { b ->
            val newClick = if (old && b.click) false else !(old && b.click)
            b.click = newClick
            if (!old) {
                // Turning select-all on leaves every loaded bill clicked, so nothing is added and
                // ignore ends empty.
                if (!b.click) ignore.add(b.billId)
            } else {
                if (b.click) ignore.add(b.billId)
            }
            b
        }
    // Bills were mutated in place; the same objects are written back as a new list.
    cashbookStatisticsHistoryPanelSetBillList(billList, billsSnapshot)

    cashbookStatisticsHistoryPanelEditParams(param) {
        it.selectAll = newSelect
        it.ignore = ignore
        // The selection is part of the query, so paging restarts from the first page.
        it.pageIndex = 1
    }

    scope.launch {
        cashbookStatisticsHistoryPanelLoadFirstPage(
            source = source,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            param = param,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            mode = LoadMode.DIALOG
        )
    }
}

/**
 * 单单据选择点击
 */
private fun cashbookStatisticsHistoryPanelOnBillSelectClick(
    scope: CoroutineScope,
    billList: MutableState<List<Bill>>,
    param: MutableState<HistoryQueryParams>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    bill: Bill
) {
    bill.click = !bill.click
    cashbookStatisticsHistoryPanelSetBillList(billList, cashbookStatisticsHistoryPanelBillList(billList).toList())

    // 按 billId 管理排除列表
    val newIgnore = cashbookStatisticsHistoryPanelParams(param).ignore.toMutableList()
    val billId = bill.billId
    // Checked first so a billId is never added to ignore twice.
    val exists = newIgnore.contains(billId)

    // The meaning of ignore depends on selectAll: with it, ignore holds unchecked bills
    // (exclusions); without it, ignore holds checked bills.
    if (cashbookStatisticsHistoryPanelParams(param).selectAll) {
        // 全选时，取消勾选 -> 加到排除列表；重新勾选 -> 移出排除列表
        if (!bill.click && !exists) {
            newIgnore.add(billId)
        } else if (bill.click) {
            newIgnore.remove(billId)
        }
    } else {
        // 非全选时，勾选 -> 加入（剔除）列表；取消 -> 从列表移除
        if (bill.click && !exists) {
            newIgnore.add(billId)
        } else if (!bill.click) {
            newIgnore.remove(billId)
        }
    }
    // Only ignore changes here; pageIndex is kept because the list is not reloaded.
    cashbookStatisticsHistoryPanelEditParams(param) {
        it.ignore = newIgnore
    }

    // A single toggle changes only the totals, so the summary is refreshed and the loaded pages
    // stay.
    scope.launch {
        cashbookStatisticsHistoryPanelRefreshSummaryOnly(summaryData)
    }
}

/**
 * 清空某个已选筛选项
 */
private fun cashbookStatisticsHistoryPanelOnRemoveSelectedClick(
    list: List<HistorySelectedTagItem>,
    scope: CoroutineScope,
    param: MutableState<HistoryQueryParams>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    index: Int
) {
    // An out-of-range index or a tag without a type returns without touching params or reloading.
    val item = list.getOrNull(index) ?: return
    val type = item.type ?: return
    cashbookStatisticsHistoryPanelEditParams(param) {
        // An unmatched type clears nothing but still resets paging and reloads.
        when (type) {
            "合车人" -> it.hechePersons = emptyList()
            "收车人" -> it.getcarPersons = emptyList()
            "付款人" -> it.payPersons = emptyList()
            "收款人" -> it.payeePersons = emptyList()
            "销售人" -> it.salePersons = emptyList()
            "开票过户" -> it.kaipiaos = emptyList()
            "出入库申请" -> it.churus = emptyList()
            "检测报告" -> it.reports = emptyList()
            "车辆标签" -> it.carLabels = emptyList()
            "车辆品牌" -> it.brandInfo = BrandFilterInfo()
            "筛选" -> it.filters = emptyList()
            "收车渠道" -> it.getcarChannels = emptyList()
            "客户来源" -> it.customerSources = emptyList()
            "销售方式" -> {
                // Sale type and loan are cleared together as one tag.
                it.saletype = ""
                it.loan = emptyList()
            }
            "收支项目" -> it.items = emptyList()
            "车库位置" -> it.carports = emptyList()
            "收支账户" -> it.payAccounts = emptyList()
            "总览关联账本" -> it.links = emptyList()
        }
        it.pageIndex = 1
    }

    scope.launch {
        cashbookStatisticsHistoryPanelLoadFirstPage(
            source = source,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            param = param,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            mode = LoadMode.DIALOG
        )
    }
}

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

// List item holding the history filter panel and the statistics summary card.
@Composable
private fun LazyItemScope.historyStatisticsItem(
    uiConfig: HistoryFilterPanelParamView,
    years: List<String>,
    historyMutableState: MutableState<StatisticsRecordDateViewModel>,
    historyParamView: MutableState<HistoryFilterPanelParamView>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<HistoryItemData.WrapData<RecordDateToHistoryView>, HistoryRecyclerDataInfo>,
    pagePosition: MutableIntState,
    pageChange: MutableState<Boolean>,
    allCost: MutableState<ComponentsStatStatisticsSummaryData>,
    titleBarParamView: MutableState<ComponentsTitleBarParamView?>,
    keyboard: KeyboardCustomController,
    jumpPosition: Map<String, String?>,
    focusPanelIndex: Long,
    pageCount: State<Int>,
    highlightColor: Color,
    normalColor: Color,
    showBestFilters: MutableState<Boolean>,
    position: MutableState<ComponentsStatisticsFrequencyToHistoryParamView?>,
    size: MutableState<Int>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    loading: MutableState<Boolean>
) {
    // This lambda is rebuilt only when historyMutableState is replaced. position and size stay as
    // the holders captured at that time.
    val someFunc1 = remember(historyMutableState) { historyLambda69(historyMutableState, position, size) }
    // page, lastPage and loading are captured here but are not remember keys. They are
    // MutableState holders, so the lambda reads their current values when it runs. Only a replaced
    // holder object would go unseen until one of the listed keys changes.
    val someFunc3 = remember(historyMutableState, keyboard, scope, dataSource, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) {
        { historyLambda87(keyboard, historyMutableState, scope, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) }
    }
    val someFunc4 = remember(historyMutableState, keyboard, scope, dataSource, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) {
        { historyLambda89(keyboard, historyMutableState, scope, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) }
    }
    // someFunc5 to someFunc8 share one key set, including jumpPosition, focusPanelIndex and
    // pageCount, because each call passes those values. A change to any of them builds fresh
    // lambdas with the new captures.
    val someFunc5 = remember(scope, jumpPosition, focusPanelIndex, dataSource, pagePosition, historyMutableState, pageChange, allCost, historyParamView, titleBarParamView, pageCount) {
        { historyLambda93(historyMutableState, scope, focusPanelIndex, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView, jumpPosition, pageCount) }
    }
    val someFunc6 = remember(scope, jumpPosition, focusPanelIndex, dataSource, pagePosition, historyMutableState, pageChange, allCost, historyParamView, titleBarParamView, pageCount) {
        { historyLambda97(historyMutableState, scope, focusPanelIndex, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView, jumpPosition, pageCount) }
    }
    val someFunc7 = remember(scope, jumpPosition, focusPanelIndex, dataSource, pagePosition, historyMutableState, pageChange, allCost, historyParamView, titleBarParamView, pageCount) {
        { historyLambda101(historyMutableState, scope, focusPanelIndex, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView, jumpPosition, pageCount) }
    }
    val someFunc8 = remember(scope, jumpPosition, focusPanelIndex, dataSource, pagePosition, historyMutableState, pageChange, allCost, historyParamView, titleBarParamView, pageCount) {
        { historyLambda105(historyMutableState, scope, focusPanelIndex, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView, jumpPosition, pageCount) }
    }
    // The only key is historyMutableState, because that holder is all the handler captures besides
    // the clicked item.
    val someFunc9 = remember(historyMutableState) {
        { item: StatisticsAmountItem -> historyLambda110(historyMutableState, item) }
    }
    val someFunc10 = remember(historyMutableState) {
        { item: StatisticsAmountItem -> historyLambda112(historyMutableState, item) }
    }
    // With no keys, this lambda is created once and kept for as long as this item stays in
    // composition.
    val someFunc11 = remember { { historyLambda114() } }
    val someFunc12 = remember(showBestFilters) { { historyLambda116(showBestFilters) } }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Arguments are passed by position, so this order must follow the parameter order of
        // HistoryStatisticsFilterPanel. Two lambdas of the same type swapped here would still
        // compile.
        HistoryStatisticsFilterPanel(
            uiConfig,
            years,
            someFunc1,
            remember(historyMutableState, historyParamView, scope, dataSource, pagePosition, pageChange, allCost, titleBarParamView) {
                // The keys mirror the captured holders except page, lastPage and loading, as with
                // the lambdas above.
                createLoadAction(scope, historyMutableState, historyParamView, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, titleBarParamView)
            },
            someFunc3,
            someFunc4,
            someFunc5,
            someFunc6,
            someFunc7,
            someFunc8,
            remember(scope, jumpPosition, focusPanelIndex, historyMutableState, dataSource, pagePosition, pageChange, allCost, historyParamView, titleBarParamView, pageCount) {
                createPageAction(scope, focusPanelIndex, historyMutableState, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView, jumpPosition, pageCount)
            },
            remember(years, historyMutableState, scope, dataSource, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) {
                createListAction(years, scope, historyMutableState, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView)
            },
            remember(historyMutableState, scope, dataSource, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) {
                createSortAction(scope, historyMutableState, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView)
            }
        )
        // Reading these values during composition subscribes the item to them, so a new summary or
        // a filter toggle recomposes the card.
        val statisticsDataCards = allCost.value
        val showFilters = showBestFilters.value
        // The counts are read from the current view model on each recomposition, and an empty list
        // gives 0.
        val payersCount = historyMutableState.value.payPersons.size
        val payeesCount = historyMutableState.value.payeePersons.size
        // The label colour depends on allCostText returning exactly "总成本". If that function's
        // wording changes, the highlight silently falls back to normalColor.
        HistoryStatisticsStatCard(
            data = statisticsDataCards,
            showAdvancedFilters = showFilters,
            payersCount = payersCount,
            payeesCount = payeesCount,
            allCostText = allCostText(statisticsDataCards),
            allCostValueNo = allCostValue(statisticsDataCards),
            importantCostTextPayColor = allCostText(statisticsDataCards).let { if (it == "总成本") highlightColor else normalColor },
            noHecheCostText = noHecheCostText(statisticsDataCards),
            noHecheCostValue = noHecheCostValue(statisticsDataCards),
            perCostText = perCostText(statisticsDataCards),
            perCostValue = perCostValue(statisticsDataCards),
            leftContentHeight = leftContentHeight(statisticsDataCards, showFilters),
            rightContentHeight = rightContentHeight(statisticsDataCards, showFilters),
            noDataText = rightNoDataText(historyMutableState.value),
            onPayerItemClick = someFunc9,
            onPayeesItemClick = someFunc10,
            onNotFeeClick = someFunc11,
            onFilterToggle = someFunc12
        )
    }
}

private fun openMinPriceKeyboard(
    keyboardController: KeyboardCustomController,
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
) {
    // The trailing flag is true here and false in openMaxPriceKeyboard; it is the only difference
    // between the two helpers.
    openPriceKeyboard(
        keyboardController,
        paramsState,
        scope,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        true,
    )
}

private fun openMaxPriceKeyboard(
    keyboardController: KeyboardCustomController,
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
) {
    openPriceKeyboard(
        keyboardController,
        paramsState,
        scope,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        false,
    )
}

private fun openGetcarPersonPicker(
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    bookId: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
    personNameMap: Map<*, *>,
    summaryState: State<*>,
    loadAmounts: suspend () -> Any?,
) {
    // The current getcar selection is read from the params once, when the picker opens; only the
    // callback writes the new list back.
    openPersonPicker(
        scope,
        bookId,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        paramsState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        personNameMap,
        summaryState,
        "选择收车人",
        "getcar",
        queryParamsOf(paramsState).getcarPersons,
        loadAmounts,
    ) { result -> applyGetcarPersons(paramsState, result) }
}

private fun applyGetcarPersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    // All field changes go through one editParams call, so the filter list and page index are
    // updated together.
    editParams(paramsState) {
        it.getcarPersons = result
        // Any change to the filter makes pages already loaded stale, so paging restarts at page 1
        // instead of going on from the old index.
        it.pageIndex = 1
    }
}

private fun openSalePersonPicker(
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    bookId: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
    personNameMap: Map<*, *>,
    summaryState: State<*>,
    loadAmounts: suspend () -> Any?,
) {
    // Same flow as the getcar picker, but with its own title and key, and the result goes only to
    // salePersons.
    openPersonPicker(
        scope,
        bookId,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        paramsState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        personNameMap,
        summaryState,
        "选择销售人",
        "sale",
        queryParamsOf(paramsState).salePersons,
        loadAmounts,
    ) { result -> applySalePersons(paramsState, result) }
}

private fun applySalePersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    editParams(paramsState) {
        it.salePersons = result
        // Restarting at page 1 keeps results from before the sale-person filter changed from
        // mixing with results after it.
        it.pageIndex = 1
    }
}

private fun openPayPersonPicker(
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    bookId: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
    personNameMap: Map<*, *>,
    summaryState: State<*>,
    loadAmounts: suspend () -> Any?,
) {
    // The result is applied through applyPayPersons, which also empties the payee filter.
    openPersonPicker(
        scope,
        bookId,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        paramsState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        personNameMap,
        summaryState,
        "选择付款人",
        "pay",
        queryParamsOf(paramsState).payPersons,
        loadAmounts,
    ) { result -> applyPayPersons(paramsState, result) }
}

// Pay and payee filters exclude each other: choosing one clears the other.
private fun applyPayPersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    editParams(paramsState) {
        it.payPersons = result
        it.payeePersons = emptyList()
        it.pageIndex = 1
    }
}

private fun openPayeePersonPicker(
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    bookId: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
    personNameMap: Map<*, *>,
    summaryState: State<*>,
    loadAmounts: suspend () -> Any?,
) {
    // The result is applied through applyPayeePersons, which also empties the pay filter.
    openPersonPicker(
        scope,
        bookId,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        paramsState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        personNameMap,
        summaryState,
        "选择收款人",
        "payee",
        queryParamsOf(paramsState).payeePersons,
        loadAmounts,
    ) { result -> applyPayeePersons(paramsState, result) }
}

private fun applyPayeePersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    editParams(paramsState) {
        it.payeePersons = result
        // This mirrors applyPayPersons: a payee selection empties the pay filter, so the two are
        // never both set by these pickers.
        it.payPersons = emptyList()
        it.pageIndex = 1
    }
}

/**
 * The label depends on the pay filter at call time, so it changes when the pay selection changes.
 */
private fun payAmountName(paramsState: MutableState<HistoryQueryParams>, item: StatisticsAmountItem): String =
    item.resolvePersonAmountName(queryParamsOf(paramsState).payPersons)

/**
 * Like payAmountName, but resolved against the payee filter.
 */
private fun payeeAmountName(paramsState: MutableState<HistoryQueryParams>, item: StatisticsAmountItem): String =
    item.resolvePersonAmountName(queryParamsOf(paramsState).payeePersons)

private fun showStatisticsTip() {
    // Listeners match on this exact event name; the payload is always empty.
    EventUtil.fire("statistics-showTip", emptyMap())
}

private fun toggleExpanded(expandedState: MutableState<Boolean>) {
    // The new value is read and negated right here, so two quick toggles cancel each other out.
    setExpanded(expandedState, !isExpanded(expandedState))
}

@Composable
private fun LazyItemScope.HistoryListPlaceholder(loadingState: MutableState<Boolean>) {
    // The loading indicator takes priority, so an empty list during a load shows loading, not the
    // empty state.
    if (isLoading(loadingState)) {
        HistoryLoadingState()
    } else {
        HistoryEmptyState()
    }
}

/**
 * Every bill returns the same constant, so all bill rows share one content type and the lazy list
 * can reuse their compositions for one another.
 */
private fun historyBillContentType(bill: Bill): Any = "statistics_history_bill"

private fun LazyListScope.historyBottomSpacer(height: Dp) {
    // This is a separate list item, so it counts after the bill rows in item indices.
    item {
        Spacer(Modifier.height(height))
    }
}

@Composable
internal fun LazyItemScope.statisticsHistoryBillItem(
    navigate: State<(String, Map<String, Any>) -> Unit>,
    expanded: MutableState<String?>,
    selected: MutableState<String?>,
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    total: MutableState<String>,
    index: Int,
    bill: Bill,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Children of a Box are drawn in order, so the toggle, placed after the card at the
        // top-end corner, sits over the card and takes taps there instead of the card's click.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopEnd
        ) {

            // The label "库存" is fixed, and the value is read from the shared total state on each
            // recomposition.
            CashbookStatisticsBillItem(
                bill = bill,
                totalLabel = "库存",
                totalValue = totalText(total),
                topDivider = true,
                modifier = Modifier.fillMaxWidth(),
                onClick = remember(bill, navigate) {
                    // 账单卡片是总入口，点击整个卡片即可进入车辆买卖详情。
                    { openStatisticsVehicleDetails(bill, navigateCallback(navigate)) }
                }
            )

            // The click handler is remembered against every state it touches, so a new bill or
            // state object rebuilds it rather than acting on stale values.
            CashbookStatisticsToggle(
                click = bill.click,
                onClick = remember(expanded, selected, scope, dialogOpen, bill) {
                    { onBillSelectClick(scope, expanded, selected, dialogOpen, bill) }
                }
            )
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * By default navigation requests are ignored, so callers must pass onNavigate for the panel's
 * links to work.
 */
@Composable
fun History(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    CashbookStatisticsHistoryPanel(
        modifier = modifier,
        onNavigate = onNavigate
    )
}

/**
 * Shares the white, centred column of HistoryEmptyState so switching between the two states keeps
 * the same frame.
 */
@Composable
private fun HistoryLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(75.dp))
        GifResourceImage(
            id = R.drawable.loading2,
            modifier = Modifier.size(90.dp, 60.dp),
            contentScale = ContentScale.FillBounds
        )
        Spacer(modifier = Modifier.height(60.dp))
    }
}

@Composable
private fun HistoryEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(55.dp))
        Image(
            painter = painterResource(R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier.size(150.dp, 75.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(60.dp))
    }
}

/**
 * The date label comes from startDate only; no end date feeds the panel.
 */
private fun HistoryQueryParams.toFilterPanelParamView(): HistoryFilterPanelParamView {
    return HistoryFilterPanelParamView(
        dateLabel = startDate.toDatePlaceholder(),
        selectAll = selectAll,
        startPrice = startPrice,
        endPrice = endPrice
    )
}

/**
 * Builds the filter tags in a fixed display order, one tag per non-empty criterion; with no
 * criteria set it returns an empty list.
 */
internal fun buildSelectedList(param: HistoryQueryParams): List<HistorySelectedTagItem> {
    val result = mutableListOf<HistorySelectedTagItem>()
    if (param.getcarPersons.isNotEmpty()) {
        // Person criteria show only each entry's name.
        result += HistorySelectedTagItem("收车人", param.getcarPersons.map { it.name })
    }
    if (param.salePersons.isNotEmpty()) {
        result += HistorySelectedTagItem("销售人", param.salePersons.map { it.name })
    }
    if (param.payPersons.isNotEmpty()) {
        result += HistorySelectedTagItem("付款人", param.payPersons.map { it.name })
    }
    if (param.payeePersons.isNotEmpty()) {
        result += HistorySelectedTagItem("收款人", param.payeePersons.map { it.name })
    }
    if (param.filters.isNotEmpty()) {
        result += HistorySelectedTagItem("筛选", param.filters)
    }
    if (param.getcarChannels.isNotEmpty()) {
        result += HistorySelectedTagItem("收车渠道", param.getcarChannels)
    }
    if (param.carLabels.isNotEmpty()) {
        result += HistorySelectedTagItem("车辆标签", param.carLabels)
    }
    if (param.carports.isNotEmpty()) {
        result += HistorySelectedTagItem("车库位置", param.carports)
    }
    if (param.payAccounts.isNotEmpty()) {
        result += HistorySelectedTagItem("收支账户", param.payAccounts)
    }
    if (param.customerSources.isNotEmpty()) {
        result += HistorySelectedTagItem("客户来源", param.customerSources)
    }
    if (param.churus.isNotEmpty()) {
        result += HistorySelectedTagItem("出入库申请", param.churus)
    }
    if (param.reports.isNotEmpty()) {
        result += HistorySelectedTagItem("检测报告", param.reports)
    }
    if (param.items.isNotEmpty()) {
        // Drop the two-character prefix unless nothing but blanks would remain
        result += HistorySelectedTagItem("收支项目", param.items.map { item -> item.drop(2).takeIf { it.isNotBlank() } ?: item })
    }
    if (param.links.isNotEmpty()) {
        result += HistorySelectedTagItem("总览关联账本", param.links.map { it.name })
    }
    if (param.kaipiaos.isNotEmpty()) {
        result += HistorySelectedTagItem("开票过户", param.kaipiaos)
    }
    if (param.hechePersons.isNotEmpty()) {
        result += HistorySelectedTagItem("合车人", param.hechePersons.map { it.name })
    }
    if (param.saletype.isNotBlank()) {
        // The tag is keyed on saletype alone, so loan values appear only after a non-blank sale
        // type and are never shown on their own.
        result += HistorySelectedTagItem("销售方式", listOf(param.saletype) + param.loan)
    }
    // Presence is decided by carBrandId, not the display text; trim drops the joining space when
    // brand or series is empty, so brand "A" with series "" shows "A".
    if (param.brandInfo.carBrandId.isNotBlank()) {
        result += HistorySelectedTagItem("车辆品牌", listOf("${param.brandInfo.brand} ${param.brandInfo.series}".trim()))
    }
    return result
}

/**
 * showMore takes priority over the heches check, so the expanded height is always 520.dp whatever
 * heches holds.
 */
private fun ComponentsStatStatisticsSummaryData.leftContentHeight(showMore: Boolean): Dp {
    if (showMore) return 520.dp
    // Without heches rows the collapsed panel shrinks from 240.dp to 165.dp.
    if (heches.isEmpty()) return 165.dp
    return 240.dp
}

private fun ComponentsStatStatisticsSummaryData.rightContentHeight(
    showMore: Boolean
): Dp {
    // showMore is checked first and overrides everything. With no heches the height stays 165.dp
    // even when list or list2 has rows.
    return when {
        showMore -> 520.dp
        heches.isEmpty() -> 165.dp
        list.isNotEmpty() || list2.isNotEmpty() -> 240.dp
        else -> 165.dp
    }
}

private fun HistoryQueryParams.rightNoDataText(): String {
    return when {
        // When both pay and payee persons are selected, the pay text wins.
        payPersons.isNotEmpty() -> "暂无付款项目"
        payeePersons.isNotEmpty() -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

private fun StatisticsAmountItem.resolvePersonAmountName(
    selectedList: List<PersonFilterRef>
): String {
    // A userId of 0 keeps the row's own name. Otherwise the name comes from the matching selected
    // filter, falling back to the row name.
    if (userId == 0L) return name
    return selectedList.firstOrNull { it.userId == userId }?.name ?: name
}

private fun ComponentsStatStatisticsSummaryData.allCostText(): String {
    // The sign is carried inside the string. Any "-" switches the label, and the value below
    // strips every "-" so only the magnitude is shown.
    return if (allCost.contains("-")) "总结余" else "总成本"
}

private fun ComponentsStatStatisticsSummaryData.allCostValue(): String {
    return allCost.replace("-", "")
}

private fun ComponentsStatStatisticsSummaryData.noHecheCostText(): String {
    return if (allCostHeche.contains("-")) "不含合车人结余" else "不含临时合车人总成本"
}

private fun ComponentsStatStatisticsSummaryData.noHecheCostValue(): String {
    return allCostHeche.replace("-", "")
}

private fun ComponentsStatStatisticsSummaryData.perCostText(): String {
    return if (stockPerPrice.contains("-")) "平均结余" else "平均成本"
}

private fun ComponentsStatStatisticsSummaryData.perCostValue(): String {
    return stockPerPrice.replace("-", "")
}

internal fun List<Bill>.resolveCarType(): String {
    var truckCountByType = 0
    var privateCountByType = 0
    var motorcycleCountByType = 0
    // Any carType other than the two listed, including blank, counts toward private.
    forEach { bill ->
        when (bill.carType) {
            "卡车货车" -> truckCountByType++
            "摩托车" -> motorcycleCountByType++
            else -> privateCountByType++
        }
    }
    return when {
        // Ties go to the earlier branch. Truck needs strictly more than private and at least as
        // many as motorcycle, so truck 2, motorcycle 2, private 1 gives "卡车货车". An empty list, or
        // counts that are all equal, gives "私家车".
        truckCountByType > privateCountByType && truckCountByType >= motorcycleCountByType -> "卡车货车"
        motorcycleCountByType > privateCountByType &&
            motorcycleCountByType > truckCountByType -> "摩托车"
        else -> "私家车"
    }
}

private fun String.toDatePlaceholder(): String {
    return trim().takeIf { it.isNotBlank() }?.replace("-", "/") ?: "----/--/--"
}

internal fun String.normalizeDateForPicker(): String {
    val trimmed = trim()
    // The "----/--/--" placeholder from toDatePlaceholder maps back to an empty string, so it
    // never reaches the parser.
    if (trimmed.isBlank() || trimmed.contains("----")) return ""
    val normalized = trimmed.replace("/", "-")
    // Parsing and re-formatting with the same pattern means the result is always yyyy-MM-dd or
    // empty. Unparseable input returns "" instead of throwing.
    return runCatching {
        LocalDate.parse(normalized, dateFormatter).format(dateFormatter)
    }.getOrDefault("")
}

private fun normalizePriceInput(value: String): String {
    // Commas are removed so grouped input such as "1,200元" becomes "1200".
    return value.trim()
        .replace(",", "")
        .removeSuffix("元")
}

private fun isValidPriceInput(value: String): Boolean {
    // Blank counts as valid so the field can be cleared. The pattern accepts an optional leading
    // minus, digits, and up to two decimals, so "12." passes but ".5" and "+3" do not.
    if (value.isBlank()) return true
    return Regex("""-?\d+(\.\d{0,2})?""").matches(value)
}

internal fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId
    )
}

internal fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name
    )
}

internal fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

internal fun Map<String, Any?>.toHistorySummaryData(): ComponentsStatStatisticsSummaryData {
    return ComponentsStatStatisticsSummaryData(
        stockCars = get("stockCars").asString("0辆").ifBlank { "0辆" },
        allCost = get("allCost").asString("0元").ifBlank { "0元" },
        allCostHeche = get("allCostHeche").asString("0元").ifBlank { "0元" },
        payPersonCost = get("payPersonCost").asString("0元").ifBlank { "0元" },
        payPersonCosts = get("payPersonCosts").toStatisticsAmountItems(),
        payeePersonSale = get("payeePersonSale").asString("0元").ifBlank { "0元" },
        payeePersonSales = get("payeePersonSales").toStatisticsAmountItems(),
        paidCost = get("paidCost").asString("0元").ifBlank { "0元" },
        surplusCost = get("surplusCost").asString("0元").ifBlank { "0元" },
        allSale = get("allSale").asString(),
        paidSale = get("paidSale").asString(),
        paidServiceCharge = get("paidServiceCharge").asString(),
        surplusSale = get("surplusSale").asString(),
        stockPerPrice = get("stockPerPrice").asString("0元").ifBlank { "0元" },
        stockPerDay = get("stockPerDay").asString("0天").ifBlank { "0天" },
        stockShortestDay = get("stockShortestDay").asString("0天").ifBlank { "0天" },
        stockLongestDay = get("stockLongestDay").asString("0天").ifBlank { "0天" },
        list = get("list").toStatisticsLineItems(),
        list2 = get("list2").toStatisticsLineItems(),
        heches = get("heches").toStatisticsHecheItems()
    )
}

private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> {
    // Accepts a Kotlin List or a JSONArray. Entries that are neither typed items nor maps are
    // dropped, and any other type yields an empty list.
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull {
            opt(it).toStatisticsAmountItemOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsAmountItemOrNull(): StatisticsAmountItem? {
    // Already-typed items pass through unchanged.
    if (this is StatisticsAmountItem) return this
    val map = asMap() ?: return null
    return StatisticsAmountItem(
        userId = map["userId"].asLong(),
        name = map["name"].asString(),
        value = map["value"].asString()
    )
}

private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull {
            opt(it).toStatisticsLineItemOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsLineItemOrNull(): StatisticsLineItem? {
    if (this is StatisticsLineItem) return this
    val map = asMap() ?: return null
    return StatisticsLineItem(
        name = map["name"].asString(),
        value = map["value"].asString(),
        paid = map["paid"].asString(),
        refund = map["refund"].asString(),
        unpaid = map["unpaid"].asString(),
        serviceCharge = map["serviceCharge"].asString()
    )
}

private fun Any?.toStatisticsHecheItems(): List<StatisticsHecheItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsHecheItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull {
            opt(it).toStatisticsHecheItemOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsHecheItemOrNull(): StatisticsHecheItem? {
    if (this is StatisticsHecheItem) return this
    val map = asMap() ?: return null
    return StatisticsHecheItem(
        portrait = map["portrait"].asString(),
        nickname = map["nickname"].asString(),
        userId = map["userId"].asLong(),
        count = map["count"].asString(),
        stockPerDay = map["stockPerDay"].asString(),
        allMoney = map["allMoney"].asString(),
        showAllProfit = map["showAllProfit"].asBoolean(),
        allProfitName = map["allProfitName"].asString(),
        allProfit = map["allProfit"].asString(),
        showProfit = map["showProfit"].asBoolean(),
        profitName = map["profitName"].asString(),
        profit = map["profit"].asString()
    )
}

private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

// Accepts a map, a JSON object or JSON text; anything unparsable yields null.
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return value as? String ?: value?.toString() ?: defaultValue
}

/**
 * Fractions are truncated (3.9 becomes 3), but the text "3.9" falls back to the default because
 * toLongOrNull rejects it.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index)?.toString()?.takeIf(String::isNotBlank)
        }
        is String -> value.takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty()
        else -> emptyList()
    }
}

private fun toPersonFilterRefList(value: Any?): List<PersonFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { it.toPersonFilterRefOrNull() }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index).toPersonFilterRefOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? {
    return when (this) {
        is PersonFilterRef -> this
        else -> {
            val map = asMap(this) ?: return null
            // A missing or blank name drops the entry, because asString turns a missing value into
            // "".
            val name = asString(map["name"]).takeIf { it.isNotBlank() } ?: return null
            PersonFilterRef(
                name = name,
                userId = asLong(map["userId"], 0L)
            )
        }
    }
}

private fun toLinkBookFilterRefList(value: Any?): List<LinkBookFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { it.toLinkBookFilterRefOrNull() }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index).toLinkBookFilterRefOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? {
    return when (this) {
        is LinkBookFilterRef -> this
        else -> {
            val map = asMap(this) ?: return null
            val name = asString(map["name"]).takeIf { it.isNotBlank() } ?: return null
            LinkBookFilterRef(
                bookId = asLong(map["bookId"], 0L),
                name = name
            )
        }
    }
}

internal fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    return when (this) {
        is BrandFilterInfo -> this
        else -> {
            val map = asMap(this) ?: return null
            // Missing fields become "" rather than null; null is returned only when the value is
            // not map-like.
            BrandFilterInfo(
                brand = asString(map["brand"]),
                carBrandId = asString(map["carBrandId"]),
                series = asString(map["series"]),
                carSeriesId = asString(map["carSeriesId"])
            )
        }
    }
}

internal fun JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps the order that keys() yields.
    val map = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        map[key] = when (val current = opt(key)) {
            // Maps JSON's null marker to Kotlin null; otherwise asString would turn it into the
            // text "null".
            JSONObject.NULL -> null
            is JSONObject -> current.toMapValue()
            is JSONArray -> current.toListValue()
            else -> current
        }
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        when (val current = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> current.toMapValue()
            is JSONArray -> current.toListValue()
            else -> current
        }
    }
}
