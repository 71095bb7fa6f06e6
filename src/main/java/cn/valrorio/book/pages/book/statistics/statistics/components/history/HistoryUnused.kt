/*
 * Builds the statistics history screen: a paged bill list with a filter header, a summary card, a
 * bill row with a select toggle, and helpers that open price keyboards and person pickers. Filter
 * edits reach the query through MutableState<HistoryQueryParams>. The apply helpers write the
 * chosen people into those params through cashbookStatisticsHistoryPanelEditParams and set
 * pageIndex back to 1. Lists, totals, loading flags and selection flags are Compose state objects
 * that callers create and pass down, so every composable here reads and writes the same instances.
 * Callbacks are wrapped in remember, keyed on the state objects they capture.
 */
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

/**
 * Renders the bill history as a SmoothPagedList over smoothList. TopFilterLayout is the first
 * item, each Bill is drawn by HistoryLazyListItemView, a Spacer is the last item, and BottomLayout
 * fills the list's select slot. The background colour depends on billList.value, and reading it
 * during composition makes the background recompose whenever the list changes between empty and
 * non-empty.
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
    // Remembered with params as its key, so SmoothPagedList gets the same lambda instance while
    // the state object stays the same. Each call forwards the new HistoryQueryParams to
    // params.editParams.
    val editParams = remember(params) {
        { newParams: HistoryQueryParams -> params.editParams(newParams) }
    }
    // 加载下一页
    val loadMore: suspend (LoadMode) -> Unit = remember(billList, smoothList, pageNum, billListLoading) {
        { mode: LoadMode -> loadNextPage(smoothList, billList, pageNum, billListLoading, mode) }
    }
    // Builds each row by passing the row index, the Bill and the shared selection, list, params
    // and summary state to HistoryLazyListItemView. Every row therefore writes to the same
    // billList and summaryData objects as the header.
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
    // Lazy-list keys must be unique among the items. A bill uses its OrderId when that is non-null
    // and falls back to its hashCode when OrderId is null. The remember has no keys, so this
    // lambda is created once for the life of the composable.
    val key: (it: Bill) -> Any =
        remember {
            { it: Bill ->
                it.OrderId ?: it.hashCode()
            }
        }
    // save, topBarHeight (300.dp) and bottomBarHeight (107.dp) are fixed values passed straight to
    // SmoothPagedList, and nothing in this file changes them.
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
                // All 22 arguments are positional, so their order must match TopFilterLayout's
                // parameter list exactly. Swapping two MutableState<Boolean> flags, such as
                // btnRegEasySelect and btnRegMultipleSelect, would still compile but would bind
                // the wrong flags.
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
                // itemStackVisibility is used directly as a dp height. For example, 0f gives an
                // empty spacer and 56f leaves 56.dp of space below the last bill.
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
    dataSource: SmoothPagedListDataSource<HistoryItemData.WrapData<RecordDateToHistoryView>>,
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
    // Unlike the callbacks below, historyLambda69 is called inside remember and its return value
    // is stored. It therefore runs once for each historyMutableState instance. The position and
    // size it captures come from the composition that first ran this line, because they are not
    // keys.
    val someFunc1 = remember(historyMutableState) { historyLambda69(historyMutableState, position, size) }
    // Wraps the call in a lambda, so historyLambda87 runs only when the panel invokes it. page,
    // lastPage and loading are captured but are not remember keys, so replacing only those state
    // objects does not rebuild this callback.
    val someFunc3 = remember(historyMutableState, keyboard, scope, dataSource, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) {
        { historyLambda87(keyboard, historyMutableState, scope, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) }
    }
    // Same key set and capture pattern as someFunc3, but the call goes to historyLambda89.
    val someFunc4 = remember(historyMutableState, keyboard, scope, dataSource, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) {
        { historyLambda89(keyboard, historyMutableState, scope, dataSource, page, lastPage, loading, pagePosition, pageChange, allCost, historyParamView, titleBarParamView) }
    }
    // someFunc5 through someFunc8 share one key set. That set adds focusPanelIndex, jumpPosition
    // and pageCount to the others, so a change in any of these values or objects rebuilds all four
    // callbacks.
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
    // Payer rows get their clicked StatisticsAmountItem passed to historyLambda110, and the
    // callback is rebuilt only when historyMutableState changes.
    val someFunc9 = remember(historyMutableState) {
        { item: StatisticsAmountItem -> historyLambda110(historyMutableState, item) }
    }
    // Payee rows use the same pattern as payer rows, but the call goes to historyLambda112.
    val someFunc10 = remember(historyMutableState) {
        { item: StatisticsAmountItem -> historyLambda112(historyMutableState, item) }
    }
    // Has no keys and captures nothing, so it is built once and reused for the life of this item.
    val someFunc11 = remember { { historyLambda114() } }
    // Captures showBestFilters, the same state that is read below as showAdvancedFilters for the
    // card.
    val someFunc12 = remember(showBestFilters) { { historyLambda116(showBestFilters) } }
    // A white column with 10.dp of bottom padding that stacks the filter panel above the summary
    // card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The filter panel's parameters are positional, so the order of someFunc1, the load
        // action, someFunc3 through someFunc8, then the page, list and sort actions decides which
        // handler each control gets. Each create* factory runs inside remember, so it runs again
        // only when its own key set changes.
        HistoryStatisticsFilterPanel(
            uiConfig,
            years,
            someFunc1,
            remember(historyMutableState, historyParamView, scope, dataSource, pagePosition, pageChange, allCost, titleBarParamView) {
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
        // Reading .value on these states during composition subscribes this item to them. The card
        // recomposes when allCost, showBestFilters or historyMutableState is replaced.
        val statisticsDataCards = allCost.value
        val showFilters = showBestFilters.value
        val payersCount = historyMutableState.value.payPersons.size
        val payeesCount = historyMutableState.value.payeePersons.size
        // The label colour follows the label text. For example, if allCostText returns "总成本" the
        // label uses highlightColor, and any other text uses normalColor. Both the text and the
        // value are derived from the same statisticsDataCards snapshot, so they stay consistent
        // within one composition.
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


/**
 * Differs from openMaxPriceKeyboard only in the trailing flag it passes to openPriceKeyboard: true
 * here and false there. Every state argument is forwarded in the same order.
 */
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

/**
 * Opens the shared person picker titled "选择收车人" with type key "getcar". The current getcarPersons
 * are read from params when the picker opens, not when it closes. The picker's result is written
 * back through applyGetcarPersons.
 */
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
    // openPersonPicker takes paramsState in eighth position, after editingIndexState, not first as
    // this wrapper does. All four picker wrappers rely on this order.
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
        readParams(paramsState).getcarPersons,
        loadAmounts,
    ) { result -> applyGetcarPersons(paramsState, result) }
}

/**
 * Same flow as the getcar picker, but with the title "选择销售人", the type "sale", salePersons as the
 * starting selection, and applySalePersons for the result.
 */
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
        readParams(paramsState).salePersons,
        loadAmounts,
    ) { result -> applySalePersons(paramsState, result) }
}

/**
 * Pay picker, with the title "选择付款人" and the type "pay". Its result goes through applyPayPersons,
 * which also empties the payee filter.
 */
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
        readParams(paramsState).payPersons,
        loadAmounts,
    ) { result -> applyPayPersons(paramsState, result) }
}

/**
 * Payee picker, with the title "选择收款人" and the type "payee". Its result goes through
 * applyPayeePersons, which also empties the pay filter.
 */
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
        readParams(paramsState).payeePersons,
        loadAmounts,
    ) { result -> applyPayeePersons(paramsState, result) }
}

/**
 * Draws one bill row: a full-width white column holding the bill card with its select toggle,
 * followed by a divider.
 */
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
        // Alignment.TopEnd pins the toggle to the card's top-right corner. The toggle is the later
        // child, so it is drawn on top of the card.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopEnd
        ) {

            // Shows the bill with the label "库存" and a value computed from total by totalText. The
            // click lambda is remembered on bill and navigate, so a new bill object or a new
            // navigate state gives the card a new handler.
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

            // Displays bill.click as the toggle's state. Tapping it passes the expanded, selected
            // and dialog states to onBillSelectClick together with this bill.
            CashbookStatisticsToggle(
                click = bill.click,
                onClick = remember(expanded, selected, scope, dialogOpen, bill) {
                    { onBillSelectClick(scope, expanded, selected, dialogOpen, bill) }
                }
            )
        }

        // A 0.5.dp divider closes each row, so consecutive bills stay visually separated.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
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


/**
 * Reads the current flag and then writes its inverse. For example, false becomes true and a second
 * call turns it back to false.
 */
private fun toggleExpanded(expandedState: MutableState<Boolean>) {
    setExpanded(expandedState, !isExpanded(expandedState))
}

/**
 * Picks a placeholder from loadingState: HistoryLoadingState while isLoading reports true, and
 * HistoryEmptyState otherwise.
 */
@Composable
private fun LazyItemScope.HistoryListPlaceholder(loadingState: MutableState<Boolean>) {
    if (isLoading(loadingState)) {
        HistoryLoadingState()
    } else {
        HistoryEmptyState()
    }
}




/**
 * Replaces the getcar filter and sets pageIndex to 1. A query that was on page 4 restarts from the
 * first page, so it does not ask for a page that may not exist under the new filter.
 */
private fun applyGetcarPersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    cashbookStatisticsHistoryPanelEditParams(paramsState) {
        it.getcarPersons = result
        it.pageIndex = 1
    }
}

/**
 * Replaces the sale filter and resets pageIndex to 1, for the same reason as the getcar filter.
 */
private fun applySalePersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    cashbookStatisticsHistoryPanelEditParams(paramsState) {
        it.salePersons = result
        it.pageIndex = 1
    }
}

// Pay and payee filters exclude each other: choosing one clears the other.
private fun applyPayPersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    cashbookStatisticsHistoryPanelEditParams(paramsState) {
        it.payPersons = result
        it.payeePersons = emptyList()
        it.pageIndex = 1
    }
}

/**
 * Mirror of applyPayPersons. Picking payees clears payPersons before paging restarts at 1.
 */
private fun applyPayeePersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    cashbookStatisticsHistoryPanelEditParams(paramsState) {
        it.payeePersons = result
        it.payPersons = emptyList()
        it.pageIndex = 1
    }
}

/**
 * Resolves the amount item's display name against the pay people currently in the params, read at
 * call time.
 */
private fun payAmountName(paramsState: MutableState<HistoryQueryParams>, item: StatisticsAmountItem): String =
    item.resolvePersonAmountName(readParams(paramsState).payPersons)

/**
 * Same lookup as payAmountName, but against payeePersons.
 */
private fun payeeAmountName(paramsState: MutableState<HistoryQueryParams>, item: StatisticsAmountItem): String =
    item.resolvePersonAmountName(readParams(paramsState).payeePersons)

/**
 * Fires the "statistics-showTip" event with no payload, and any subscribers registered with
 * EventUtil handle the tip.
 */
private fun showStatisticsTip() {
    EventUtil.fire("statistics-showTip", emptyMap())
}

