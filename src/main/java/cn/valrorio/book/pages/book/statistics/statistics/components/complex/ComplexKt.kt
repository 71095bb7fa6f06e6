/*
 * Builds the complex statistics panel's paged bill list and the handlers behind it. Query
 * parameters, selected filter tags, the bill list, the summary and the loading flags live in
 * Compose state objects that the caller owns; this code reads and writes them and hands them to
 * the loaders unchanged. The list header holds a filter panel with eleven callbacks and a
 * statistics card. Rows show daily bills as a DailyItem and other bills as a bill item, each with
 * a selection toggle. Choosing people in a picker rewrites the query parameters and resets
 * pageIndex to 1, and a show-event subscription reloads the first page until it is disposed.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexFilterPanelParamView
import cn.valrorio.book.services.bookComplexBillService
import cn.valrorio.common.components.SmoothPagedList
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexStatisticsStatCard
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsAmountItem
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.book.pages.home.components.DailyItem
import cn.valrorio.common.models.DailyItemData

// Select-all and single-bill selection handling, and opening a bill's daily detail,
// for the complex statistics page.



private fun CashbookStatisticsComplexPanelOnDailyDetailClick(
    scope: CoroutineScope,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    param: MutableState<ComplexQueryParams>,
    bill: Bill
) {
    // The row's billId is a string, so toLongOrNull turns a non-numeric or empty value into 0L
    // instead of throwing.
    val item = toComplexDailyItemData(bill)
    val targetBillId = item.billId.toLongOrNull() ?: 0L
    // A refund row with a positive refundId uses that id; otherwise the row's own id is used. For
    // example, billId "123" with refund 1 and refundId 45 gives 45, while the same row with refund
    // 0 gives 123.
    val refundBillId = if (item.refund == 1 && item.refundId > 0) item.refundId else targetBillId
    val billId = if (refundBillId > 0) refundBillId else targetBillId
    // No id is positive here, for example billId "abc" with no refund. In that case the user sees
    // a failure toast and no coroutine is started, so no loading indicator appears and no
    // navigation happens.
    if (billId <= 0L) {
        Uni.showFailToast("账单参数异常")
        return
    }

    // Navigation happens inside the coroutine after the load finishes. The editor therefore opens
    // after a failed detail load too, using the row data as a fallback; only cancellation stops
    // it.
    scope.launch {
        // These are the defaults if the load fails or returns nothing: the summary row is the
        // bill, and detailLoaded is false.
        var billForEditor: Any = item
        var hasFullDetail = false
        // Showing the indicator before the try block and hiding it in the finally block hides it
        // on success, on a reported failure, on an exception and on cancellation.
        Uni.showLoading()
        try {
            // The detail request runs on Dispatchers.IO, and withContext returns its result to the
            // scope's own dispatcher before the state is used.
            val detailResult = withContext(Dispatchers.IO) {
                CashbookController.getInstance().loadDailyBillDetail(billId)
            }
            if (detailResult.success) {
                // Preference order is raw detail, then the parsed bill, then the summary row.
                // hasFullDetail is true only when one of the first two is non-null, so a
                // successful result with both null still counts as not loaded.
                billForEditor = detailResult.raw ?: detailResult.bill ?: item
                hasFullDetail = detailResult.raw != null || detailResult.bill != null
            } else if (detailResult.msg.isNotBlank()) {
                Uni.showFailToast(detailResult.msg)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as a network error. The rethrow also
            // skips the navigation below, so a cancelled scope never opens the editor.
            throw e
        } catch (_: Exception) {
            // Any other exception only shows a retry toast; execution then falls through to
            // navigation with the summary row and detailLoaded false.
            Uni.showFailToast("网络异常，请重试")
        } finally {
            Uni.hideLoading()
        }

        // The callback is read from the State at this moment, not captured earlier, so a lambda
        // recomposed during the load is the one invoked. The dates come from the current query
        // parameters, and billId is the resolved id, which is the refund id for refund rows.
        latestOnNavigate.value(
            "pages/book/daily/create/create",
            mapOf(
                "title" to "修改账单",
                "from" to "综合统计",
                "goHome" to false,
                "startDate" to param.value.startDate,
                "endDate" to param.value.endDate,
                "billId" to billId,
                "bill" to billForEditor,
                "detailLoaded" to hasFullDetail
            )
        )
    }
}



/**
 * Subscribes to the "statistics-complex-show" event and returns the DisposableEffectResult that
 * removes the subscription. Each event that arrives while the panel is visible launches a
 * first-page load in LoadMode.DIALOG. The load writes the passed list, paging, summary and flag
 * states.
 */
private fun DisposableEffectScope.CashbookStatisticsComplexPanelShowEventEffect(
    scope: CoroutineScope,
    visible: State<Boolean>,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    pageInitializedId: Long,
    listState: LazyListState,
    hasEverShown: MutableState<Boolean>,
    showIconEnd: MutableState<Boolean>,
    restored: MutableState<Boolean>
): DisposableEffectResult {
    // Reloads the first page when the panel is shown while it is visible
    val showEventSubscriptionId = EventUtil.on("statistics-complex-show") {
        // Visibility is checked when the event fires, not when the listener is registered, so a
        // panel that is hidden at that moment ignores the event.
        if (!visible.value) {
            return@on
        }
        // The load runs in the caller's scope, so it is cancelled along with that scope.
        scope.launch {
            CashbookStatisticsComplexPanelLoadFirstPage(
                smoothList = smoothList,
                loading = loading,
                loadingMore = loadingMore,
                refreshing = refreshing,
                pageNum = pageNum,
                param = param,
                selectedList = selectedList,
                condition = condition,
                summaryData = summaryData,
                billList = billList,
                lastPage = lastPage,
                mode = LoadMode.DIALOG
            )
        }
    }
    // The subscription id from EventUtil.on is removed on dispose. Without this, events would keep
    // launching loads into a panel that has left composition.
    return onDispose {
        EventUtil.off(showEventSubscriptionId)
    }
}

/**
 * Starts a first-page load in LoadMode.FULL and returns at once. The same states as the show-event
 * path are passed through, so both paths update one shared list and summary.
 */
private fun CashbookStatisticsComplexPanelReloadFirstPage(
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    // The caller does not wait for the load, and nothing here stops a second call from starting a
    // load that overlaps the first.
    scope.launch {
        CashbookStatisticsComplexPanelLoadFirstPage(
            smoothList = smoothList,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            param = param,
            selectedList = selectedList,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            mode = LoadMode.FULL
        )
    }
}

// Refresher content of the complex statistics panel: the paged bill list with its
// filter header, footer, item keys and bill rows.
@Composable
internal fun BoxScope.cashbookStatisticsComplexPanelLambda163Lambda157(
    dataSource: SmoothPagedListDataSource<Bill>,
    refreshState: MutableState<Any?>,
    listState: LazyListState,
    cappedFlingBehavior: FlingBehavior,
    billsState: MutableState<List<Bill>>,
    pageState: MutableIntState,
    loadState: MutableState<Any?>,
    filterPanelParamView: ComplexFilterPanelParamView,
    filterState: MutableState<Any?>,
    filterMap: Map<String, Any>,
    accountId: Long,
    coroutineScope: CoroutineScope,
    summaryState: MutableState<Any?>,
    selectedState: MutableState<Any?>,
    periodState: State<Any?>,
    sortState: MutableState<Any?>,
    keywordState: MutableState<Any?>,
    bookId: Long,
    footerHeight: Float,
    headerState: MutableState<Any?>,
    menuState: MutableState<Any?>,
    expandedState: MutableState<Any?>,
    lockIndicatorState: MutableState<Any?>,
    lockedState: MutableState<Any?>,
    checkedState: MutableState<Any?>,
    tabIndexState: MutableIntState,
    needReloadState: MutableState<Any?>
) {
    // The list's minimum height and per-row height are passed to SmoothPagedList as layout hints.
    val listMinHeight = 300.dp
    val itemHeight = 107.dp
    // White background while there are no bills, grey once the list has rows
    val modifier = Modifier
        .fillMaxSize()
        .background(
            colorResource(
                if (cashbookStatisticsComplexPanelLambda19(billsState).isEmpty()) R.color.color_FFFFFF
                else R.color.color_F0F0F0
            )
        )
    // The loading text is read from the shared bill service each time this composes.
    val loadingText = bookComplexBillService.loadingText
    // The refresh handler is rebuilt only when the refreshState object itself changes, not when
    // its value changes.
    val onRefresh = remember(refreshState) { RefreshBillsFunction(refreshState) }
    // The load-more handler captures the data source, the bill list, the page counter and the load
    // state, and is rebuilt only when one of those objects is replaced.
    val onLoadMore = remember(billsState, dataSource, pageState, loadState) {
        LoadMoreBillsFunction(dataSource, billsState, pageState, loadState)
    }
    // The header lambda is remembered on the listed objects and forwards every state, plus the
    // LazyListScope it runs in, to the function that adds the filter-panel item.
    val header: LazyListScope.() -> Unit = remember(
        filterPanelParamView, filterState, filterMap, accountId, refreshState, coroutineScope,
        dataSource, pageState, summaryState, selectedState, billsState, loadState,
        periodState, sortState, keywordState, bookId
    ) {
        {
            cashbookStatisticsComplexPanelLambda163Lambda157Lambda138Lambda137(
                filterPanelParamView, filterMap, accountId, refreshState, filterState, coroutineScope,
                dataSource, pageState, summaryState, selectedState, billsState, loadState, periodState,
                bookId, sortState, headerState, menuState, expandedState, lockIndicatorState,
                lockedState, checkedState, tabIndexState, needReloadState, keywordState, this
            )
        }
    }
    // The footer depends only on footerHeight, so a new height rebuilds it.
    val footer: LazyListScope.() -> Unit = remember(footerHeight) {
        {
            cashbookStatisticsComplexPanelLambda163Lambda157Lambda141Lambda140(footerHeight, this)
        }
    }
    // The empty-state content is passed headerState and the item scope, and is built anew on each
    // composition.
    val emptyContent: @Composable LazyItemScope.() -> Unit = {
        cashbookStatisticsComplexPanelLambda163Lambda157Lambda142(headerState, this)
    }
    // A function reference remembered with no keys, so SmoothPagedList receives the same key
    // function instance on every recomposition.
    val itemKey = remember<(Bill) -> Any> { ::cashbookStatisticsComplexPanelLambda163Lambda157Lambda144Lambda143 }

    // Pull-to-refresh is on. Each row is drawn by a helper that gets the row's index and Bill, the
    // item scope, and the period, filter, selection and keyword states.
    SmoothPagedList(
        dataSource = dataSource,
        onRefresh = onRefresh,
        modifier = modifier,
        state = listState,
        flingBehavior = cappedFlingBehavior,
        minHeight = listMinHeight,
        itemHeight = itemHeight,
        refreshEnabled = true,
        loadingText = loadingText,
        onLoadMore = onLoadMore,
        header = header,
        footer = footer,
        emptyContent = emptyContent,
        key = itemKey,
        itemContent = { index: Int, bill: Bill ->
            cashbookStatisticsComplexPanelLambda163Lambda157Lambda156(
                coroutineScope, periodState, refreshState, billsState, dataSource, filterState,
                selectedState, keywordState, this, index, bill
            )
        }
    )
}

// Adds the filter panel as the first item of the paged list.
internal fun cashbookStatisticsComplexPanelLambda163Lambda157Lambda138Lambda137(
    filterPanelParamView: ComplexFilterPanelParamView,
    filterMap: Map<String, Any>,
    accountId: Long,
    refreshState: MutableState<Any?>,
    filterState: MutableState<Any?>,
    coroutineScope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<Bill>,
    pageState: MutableIntState,
    summaryState: MutableState<Any?>,
    selectedState: MutableState<Any?>,
    billsState: MutableState<List<Bill>>,
    loadState: MutableState<Any?>,
    periodState: State<Any?>,
    bookId: Long,
    sortState: MutableState<Any?>,
    headerState: MutableState<Any?>,
    menuState: MutableState<Any?>,
    expandedState: MutableState<Any?>,
    lockIndicatorState: MutableState<Any?>,
    lockedState: MutableState<Any?>,
    checkedState: MutableState<Any?>,
    tabIndexState: MutableIntState,
    needReloadState: MutableState<Any?>,
    keywordState: MutableState<Any?>,
    listScope: LazyListScope
) {
    // Adds exactly one unkeyed item, placed by the header lambda ahead of the bill rows. Its
    // content receives every state so the filter panel can change the query and reload.
    listScope.item {
        cashbookStatisticsComplexPanelLambda163Lambda157Lambda138Lambda137Lambda136(
            filterPanelParamView, filterMap, accountId, refreshState, filterState, coroutineScope,
            dataSource, pageState, summaryState, selectedState, billsState, loadState, periodState,
            bookId, sortState, headerState, menuState, expandedState, lockIndicatorState,
            lockedState, checkedState, tabIndexState, needReloadState, keywordState, this
        )
    }
}

// List item holding the complex filter panel followed by the statistics card.
internal fun LazyListScope.statisticsList(
    view: ComplexFilterPanelParamView,
    params: Map<*, *>,
    cashbookId: Long,
    panelState: MutableState<ComplexPanelState>,
    selectedTagsState: MutableState<List<ComplexSelectedTagItem>>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<*>,
    pageIndexState: MutableIntState,
    listDataState: MutableState<*>,
    summaryState: MutableState<StatComplexSummaryData>,
    statsDataState: MutableState<*>,
    chartDataState: MutableState<*>,
    bookInfoState: State<*>,
    allCostColor: Color,
    wideState: MutableState<Boolean>,
    loadingState: MutableState<*>,
    refreshingState: MutableState<*>,
    noMoreState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    pickerItemsState: MutableState<*>,
    pickerSelectedIndexState: MutableIntState,
    pickerSelectedState: MutableState<*>,
    roleState: MutableState<String>
) {
    // A single list item holding the filter panel and then the statistics card in a white column
    // with 10dp bottom padding.
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The tags are read from state during composition, so a change in the selected filters
            // recomposes this item.
            val selectedTags = cashbookStatisticsComplexPanelTags(selectedTagsState)

            // The eleven handlers are passed to ComplexStatisticsFilterPanel by position, so their
            // order in that call decides which control triggers which action. Each is remembered
            // with the states it forwards as keys.
            val onFilterAction1 = remember(
                params, cashbookId, panelState, selectedTagsState, scope, dataSource, pageIndexState,
                listDataState, summaryState, statsDataState, chartDataState, bookInfoState
            ) {
                {
                    complexFilterAction1(
                        cashbookId, scope, panelState, selectedTagsState, dataSource, loadingState,
                        refreshingState, noMoreState, pageIndexState, listDataState, summaryState,
                        statsDataState, chartDataState, params, bookInfoState
                    )
                }
            }
            // The second and third handlers only set up the picker states, such as visibility,
            // title, items and selected index, and are keyed on panelState alone.
            val onFilterAction2 = remember(panelState) {
                {
                    complexFilterAction2(
                        panelState, pickerVisibleState, pickerTitleState, pickerItemsState,
                        pickerSelectedIndexState, pickerSelectedState
                    )
                }
            }
            val onFilterAction3 = remember(panelState) {
                {
                    complexFilterAction3(
                        panelState, pickerVisibleState, pickerTitleState, pickerItemsState,
                        pickerSelectedIndexState, pickerSelectedState
                    )
                }
            }
            // The fourth handler forwards the statistics and chart states together with the paging
            // states.
            val onFilterAction4 = remember(
                panelState, statsDataState, selectedTagsState, scope, dataSource, pageIndexState,
                listDataState, summaryState, chartDataState
            ) {
                {
                    complexFilterAction4(
                        scope, panelState, statsDataState, selectedTagsState, dataSource, loadingState,
                        refreshingState, noMoreState, pageIndexState, listDataState, summaryState,
                        chartDataState
                    )
                }
            }
            val onFilterAction5 = remember(
                scope, params, cashbookId, dataSource, pageIndexState, panelState, selectedTagsState,
                listDataState, summaryState, statsDataState, chartDataState, bookInfoState
            ) {
                {
                    complexFilterAction5(
                        panelState, selectedTagsState, scope, cashbookId, dataSource, loadingState,
                        refreshingState, noMoreState, pageIndexState, listDataState, summaryState,
                        statsDataState, chartDataState, params, bookInfoState
                    )
                }
            }
            val onFilterAction6 = remember(
                scope, params, cashbookId, dataSource, pageIndexState, panelState, selectedTagsState,
                listDataState, summaryState, statsDataState, chartDataState, bookInfoState
            ) {
                {
                    complexFilterAction6(
                        panelState, selectedTagsState, scope, cashbookId, dataSource, loadingState,
                        refreshingState, noMoreState, pageIndexState, listDataState, summaryState,
                        statsDataState, chartDataState, params, bookInfoState
                    )
                }
            }
            val onFilterAction7 = remember(
                scope, params, cashbookId, dataSource, pageIndexState, panelState, selectedTagsState,
                listDataState, summaryState, statsDataState, chartDataState, bookInfoState
            ) {
                {
                    complexFilterAction7(
                        panelState, selectedTagsState, scope, cashbookId, dataSource, loadingState,
                        refreshingState, noMoreState, pageIndexState, listDataState, summaryState,
                        statsDataState, chartDataState, params, bookInfoState
                    )
                }
            }
            val onFilterAction8 = remember(
                scope, params, cashbookId, dataSource, pageIndexState, panelState, selectedTagsState,
                listDataState, summaryState, statsDataState, chartDataState, bookInfoState
            ) {
                {
                    complexFilterAction8(
                        panelState, selectedTagsState, scope, cashbookId, dataSource, loadingState,
                        refreshingState, noMoreState, pageIndexState, listDataState, summaryState,
                        statsDataState, chartDataState, params, bookInfoState
                    )
                }
            }
            val onFilterAction9 = remember(
                scope, params, cashbookId, panelState, selectedTagsState, dataSource, pageIndexState,
                listDataState, summaryState, statsDataState, chartDataState, bookInfoState
            ) {
                {
                    complexFilterAction9(
                        scope, cashbookId, panelState, selectedTagsState, dataSource, loadingState,
                        refreshingState, noMoreState, pageIndexState, listDataState, summaryState,
                        statsDataState, chartDataState, params, bookInfoState
                    )
                }
            }
            // This is the only handler that takes an argument: the tag that was tapped is passed
            // on with the paging and summary states.
            val onFilterAction10 = remember(
                selectedTagsState, panelState, scope, dataSource, pageIndexState, listDataState,
                summaryState, statsDataState, chartDataState
            ) {
                { tag: ComplexSelectedTagItem ->
                    complexFilterAction10(
                        scope, selectedTagsState, panelState, dataSource, loadingState, refreshingState,
                        noMoreState, pageIndexState, listDataState, summaryState, statsDataState,
                        chartDataState, tag
                    )
                }
            }
            // The eleventh handler takes no tag and works on the selected-tags state as a whole.
            val onFilterAction11 = remember(
                panelState, selectedTagsState, scope, dataSource, pageIndexState, listDataState,
                summaryState, statsDataState, chartDataState
            ) {
                {
                    complexFilterAction11(
                        scope, panelState, selectedTagsState, dataSource, loadingState, refreshingState,
                        noMoreState, pageIndexState, listDataState, summaryState, statsDataState,
                        chartDataState
                    )
                }
            }
            ComplexStatisticsFilterPanel(
                view,
                selectedTags,
                onFilterAction1,
                onFilterAction2,
                onFilterAction3,
                onFilterAction4,
                onFilterAction5,
                onFilterAction6,
                onFilterAction7,
                onFilterAction8,
                onFilterAction9,
                onFilterAction10,
                onFilterAction11
            )

            // The summary and panel state are read here so the card recomposes whenever either one
            // is replaced.
            val summary = cashbookStatisticsComplexPanelSummary(summaryState)
            val dateRange = cashbookStatisticsComplexPanelPanel(panelState).dateRange
            val wide = cashbookStatisticsComplexPanelWide(wideState)
            // The role field is shown for every role except the two listed. For example, "管理员"
            // gives false, and an empty role gives true.
            val showRole = cashbookStatisticsComplexPanelRole(roleState) != "管理员" && cashbookStatisticsComplexPanelRole(roleState) != "合伙人"
            // The card's payer and payee counts are the sizes of the currently selected person
            // lists.
            val payCount = cashbookStatisticsComplexPanelPanel(panelState).payPersons.size
            val payeeCount = cashbookStatisticsComplexPanelPanel(panelState).payeePersons.size
            // The three amount values pass through stripMinus before display. Wide mode sets both
            // the chart height and the other-list height to 520dp instead of 280dp. The label
            // resolvers read panelState when they are called, so they follow the current filters.
            ComplexStatisticsStatCard(
                summary = summary,
                dateRange = dateRange,
                wide = wide,
                showRole = showRole,
                payCount = payCount,
                payeeCount = payeeCount,
                allCostText = allCostText(cashbookStatisticsComplexPanelPanel(panelState), cashbookStatisticsComplexPanelSummary(summaryState)),
                allCostValue = stripMinus(cashbookStatisticsComplexPanelSummary(summaryState).stock.allCost),
                allCostColor = allCostColor,
                noHecheCostText = noHecheCostText(cashbookStatisticsComplexPanelPanel(panelState), cashbookStatisticsComplexPanelSummary(summaryState)),
                noHecheCostValue = stripMinus(cashbookStatisticsComplexPanelSummary(summaryState).stock.allCostHeche),
                perCostText = perCostText(cashbookStatisticsComplexPanelPanel(panelState), cashbookStatisticsComplexPanelSummary(summaryState)),
                perCostValue = stripMinus(cashbookStatisticsComplexPanelSummary(summaryState).stock.stockPerPrice),
                lineNoDataText = lineNoDataText(cashbookStatisticsComplexPanelPanel(panelState)),
                lineHeight = if (cashbookStatisticsComplexPanelWide(wideState)) 520.dp else 280.dp,
                otherListHeight = if (cashbookStatisticsComplexPanelWide(wideState)) 520.dp else 280.dp,
                resolveAmountLabel = remember(panelState) {
                    { item: StatStatisticsAmountItem -> amountLabelForStock(panelState, item) }
                },
                resolveHecheAmountLabel = remember(panelState) {
                    { item: StatStatisticsAmountItem -> amountLabelForHeche(panelState, item) }
                },
                onIncomeItemClick = remember { { complexStatCardAction() } },
                onToggleDetailCard = remember(wideState) { { complexStatCardToggle(wideState) } }
            )
        }
    }
}

/**
 * Opens the shared date picker for the start of the range, passing the query params, the three
 * picker states, the mode and the input state through unchanged.
 */
private fun openStartDatePicker(
    params: MutableState<ComplexQueryParams>,
    dp1: MutableState<Any?>,
    dp3: MutableState<Any?>,
    dp5: MutableState<Any?>,
    dateMode: MutableIntState,
    dateInput: MutableState<Any?>,
) {
    // 0 selects the start field
    openDatePickerBothByField(
        params, dp1, dp3, dp5, dateMode, dateInput,
        0
    )
}

/**
 * Same as the start picker except for the field argument, so both edits go through one code path.
 */
private fun openEndDatePicker(
    params: MutableState<ComplexQueryParams>,
    dp1: MutableState<Any?>,
    dp3: MutableState<Any?>,
    dp5: MutableState<Any?>,
    dateMode: MutableIntState,
    dateInput: MutableState<Any?>,
) {
    // 1 selects the end field
    openDatePickerBothByField(
        params, dp1, dp3, dp5, dateMode, dateInput,
        1
    )
}

/**
 * Opens the person picker with the current receiver selection preselected. The picker's result is
 * written back through editParams, which also receives the selected-tag state.
 */
private fun selectGetcarPersons(
    params: MutableState<ComplexQueryParams>,
    selectedTagItems: MutableState<List<ComplexSelectedTagItem>>,
    scope: CoroutineScope,
    context: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    startDate: MutableState<Any?>,
    endDate: MutableState<Any?>,
    dateDesc: MutableState<Any?>,
    dateMode: MutableIntState,
    loading: MutableState<Any?>,
    list: MutableState<Any?>,
    selectPersons: MutableState<Any?>,
    selectSubjects: MutableState<Any?>,
    searchHolder: MutableMap<String, Any?>,
    refreshSignal: State<Any?>,
) {
    openPersonPicker(
        scope = scope,
        context = context,
        dataSource = dataSource,
        startDate = startDate,
        endDate = endDate,
        dateDesc = dateDesc,
        dateMode = dateMode,
        params = params,
        selectedTagItems = selectedTagItems,
        loading = loading,
        list = list,
        selectPersons = selectPersons,
        selectSubjects = selectSubjects,
        searchHolder = searchHolder,
        refreshSignal = refreshSignal,
        title = "选择收车人",
        personType = "getcar",
        selectedPersons = currentParams(params).getcarPersons,
        loadPersons = { null }
    ) { result ->
        editParams(params, selectedTagItems) {
            // The picker result replaces the whole list rather than merging with it, so people
            // left unselected are dropped.
            it.getcarPersons = result
            // Paging restarts at 1 so that later loads under the new filter begin at the first
            // page.
            it.pageIndex = 1
        }
    }
}

/**
 * Same flow as the receiver picker but for sale persons, using type "sale" and the current
 * salePersons.
 */
private fun selectSalePersons(
    params: MutableState<ComplexQueryParams>,
    selectedTagItems: MutableState<List<ComplexSelectedTagItem>>,
    scope: CoroutineScope,
    context: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    startDate: MutableState<Any?>,
    endDate: MutableState<Any?>,
    dateDesc: MutableState<Any?>,
    dateMode: MutableIntState,
    loading: MutableState<Any?>,
    list: MutableState<Any?>,
    selectPersons: MutableState<Any?>,
    selectSubjects: MutableState<Any?>,
    searchHolder: MutableMap<String, Any?>,
    refreshSignal: State<Any?>,
) {
    openPersonPicker(
        scope = scope,
        context = context,
        dataSource = dataSource,
        startDate = startDate,
        endDate = endDate,
        dateDesc = dateDesc,
        dateMode = dateMode,
        params = params,
        selectedTagItems = selectedTagItems,
        loading = loading,
        list = list,
        selectPersons = selectPersons,
        selectSubjects = selectSubjects,
        searchHolder = searchHolder,
        refreshSignal = refreshSignal,
        title = "选择销售人",
        personType = "sale",
        selectedPersons = currentParams(params).salePersons,
        loadPersons = { null }
    ) { result ->
        editParams(params, selectedTagItems) {
            // The result replaces salePersons entirely, and the page index then returns to 1.
            it.salePersons = result
            it.pageIndex = 1
        }
    }
}

/**
 * Opens the payer picker. Saving a payer selection also empties the payee selection.
 */
private fun selectPayPersons(
    params: MutableState<ComplexQueryParams>,
    selectedTagItems: MutableState<List<ComplexSelectedTagItem>>,
    scope: CoroutineScope,
    context: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    startDate: MutableState<Any?>,
    endDate: MutableState<Any?>,
    dateDesc: MutableState<Any?>,
    dateMode: MutableIntState,
    loading: MutableState<Any?>,
    list: MutableState<Any?>,
    selectPersons: MutableState<Any?>,
    selectSubjects: MutableState<Any?>,
    searchHolder: MutableMap<String, Any?>,
    refreshSignal: State<Any?>,
) {
    openPersonPicker(
        scope = scope,
        context = context,
        dataSource = dataSource,
        startDate = startDate,
        endDate = endDate,
        dateDesc = dateDesc,
        dateMode = dateMode,
        params = params,
        selectedTagItems = selectedTagItems,
        loading = loading,
        list = list,
        selectPersons = selectPersons,
        selectSubjects = selectSubjects,
        searchHolder = searchHolder,
        refreshSignal = refreshSignal,
        title = "选择付款人",
        personType = "pay",
        selectedPersons = currentParams(params).payPersons,
        loadPersons = { null }
    ) { result ->
        // payer and payee filters are mutually exclusive
        editParams(params, selectedTagItems) {
            // For example, choosing payers A and B while payee C is set leaves payPersons [A, B]
            // and payeePersons empty.
            it.payPersons = result
            it.payeePersons = emptyList()
            it.pageIndex = 1
        }
    }
}

/**
 * Mirror of the payer picker: saving payees empties the payer list.
 */
private fun selectPayeePersons(
    params: MutableState<ComplexQueryParams>,
    selectedTagItems: MutableState<List<ComplexSelectedTagItem>>,
    scope: CoroutineScope,
    context: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    startDate: MutableState<Any?>,
    endDate: MutableState<Any?>,
    dateDesc: MutableState<Any?>,
    dateMode: MutableIntState,
    loading: MutableState<Any?>,
    list: MutableState<Any?>,
    selectPersons: MutableState<Any?>,
    selectSubjects: MutableState<Any?>,
    searchHolder: MutableMap<String, Any?>,
    refreshSignal: State<Any?>,
) {
    openPersonPicker(
        scope = scope,
        context = context,
        dataSource = dataSource,
        startDate = startDate,
        endDate = endDate,
        dateDesc = dateDesc,
        dateMode = dateMode,
        params = params,
        selectedTagItems = selectedTagItems,
        loading = loading,
        list = list,
        selectPersons = selectPersons,
        selectSubjects = selectSubjects,
        searchHolder = searchHolder,
        refreshSignal = refreshSignal,
        title = "选择收款人",
        personType = "payee",
        selectedPersons = currentParams(params).payeePersons,
        loadPersons = { null }
    ) { result ->
        // payer and payee filters are mutually exclusive
        editParams(params, selectedTagItems) {
            // For example, choosing payee C while payers A and B are set leaves payeePersons [C]
            // and payPersons empty.
            it.payeePersons = result
            it.payPersons = emptyList()
            it.pageIndex = 1
        }
    }
}

/**
 * The label is resolved against the payer list in the current query params, so it follows the
 * latest selection.
 */
private fun payPersonAmountName(
    params: MutableState<ComplexQueryParams>,
    item: StatStatisticsAmountItem,
): String {
    return item.resolvePersonAmountName(currentParams(params).payPersons)
}

/**
 * Same as the payer label, but resolved against the payee list.
 */
private fun payeePersonAmountName(
    params: MutableState<ComplexQueryParams>,
    item: StatStatisticsAmountItem,
): String {
    return item.resolvePersonAmountName(currentParams(params).payeePersons)
}

/**
 * Fires the tip event with an empty payload; whatever listens for "statistics-showTip" decides
 * what to show.
 */
private fun showStatisticsTip() {
    EventUtil.fire("statistics-showTip", emptyMap())
}

/**
 * Writes the negation of the current value, so false becomes true and true becomes false.
 */
private fun toggleFlag(state: MutableState<Boolean>) {
    writeFlag(state, !readFlag(state))
}

/**
 * While loading is true the slot shows the loading state; otherwise it shows the empty state.
 */
@Composable
private fun LazyItemScope.complexEmptyOrLoadingItem(loading: MutableState<Boolean>) {
    if (isLoading(loading)) {
        ComplexLoadingState()
    } else {
        ComplexEmptyState()
    }
}

/**
 * Returns one of two fixed strings chosen only by isDailyItem, so every daily bill maps to the
 * same value and every other bill to the other.
 */
private fun dailyOrCarBillKey(item: Bill): Any {
    return if (item.isDailyItem) "statistics_complex_daily_bill" else "statistics_complex_car_bill"
}

/**
 * Adds a separate full-width item of the given height in the grey list background colour, used as
 * a gap between list sections.
 */
private fun LazyListScope.complexDividerItem(height: Dp) {
    item {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .background(colorResource(id = R.color.color_F0F0F0))
        )
    }
}

/**
 * List row of the complex statistics panel: daily summaries are shown as a [DailyItem],
 * other bills as a bill item followed by a divider. Both carry a selection toggle.
 */
@Composable
fun LazyItemScope.complexBillItem(
    scope: CoroutineScope,
    openDetails: State<(String, Map<String, Any>) -> Unit>,
    queryParams: MutableState<ComplexQueryParams>,
    includeSelected: MutableState<Boolean>,
    dataSource: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelFlag: MutableState<Boolean>,
    dailyItemLists: MutableState<String>,
    index: Int,
    bill: Bill
) {
    // Non-daily bills take this branch and return early, so the daily-row code below runs only for
    // daily items.
    if (!isDailyItem(bill)) {
        val backgroundRes = R.color.color_FFFFFF
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = backgroundRes)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title from dailyItemLists is passed as the custom category, next to the fixed
            // category "全部".
            val titleText = selectedTitle(dailyItemLists)
            val endContentAlignment: Alignment = Alignment.TopEnd
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = endContentAlignment
            ) {
                // The details callback is read from its State when the row is tapped, not when it
                // is composed.
                val billOnClick: () -> Unit = remember(bill, openDetails) {
                    {
                        openStatisticsVehicleDetails(bill, currentOpenDetails(openDetails))
                    }
                }
                CashbookStatisticsBillItem(
                    bill = bill,
                    category = "全部",
                    customCategory = titleText,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = billOnClick
                )
                // The toggle's checked look comes straight from bill.click, so it changes only
                // when the list supplies a Bill with a new value.
                val clickFlag = bill.click
                // Remembered on the selection states and the bill. A tap forwards everything to
                // onBillSelectClick, which handles the selection and reload.
                val toggleOnClick: () -> Unit = remember(
                    includeSelected,
                    dataSource,
                    queryParams,
                    panelLoading,
                    scope,
                    panelFlag,
                    bill
                ) {
                    {
                        onBillSelectClick(
                            dataSource,
                            scope,
                            includeSelected,
                            queryParams,
                            panelLoading,
                            panelFlag,
                            bill
                        )
                    }
                }
                CashbookStatisticsToggle(
                    click = clickFlag,
                    onClick = toggleOnClick
                )
            }
            // The thin divider appears only under non-daily rows; daily rows have none.
            val dividerColor = colorResource(id = R.color.color_DCDCDC)
            HorizontalDivider(
                thickness = 0.5.dp,
                color = dividerColor
            )
        }
        return
    }

    // Daily rows are converted to DailyItemData for display, while the Bill itself is kept for the
    // click handlers.
    val item = toComplexDailyItemData(bill)
    val backgroundRes = R.color.color_FFFFFF
    val endContentAlignment2: Alignment = Alignment.TopEnd
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = backgroundRes)),
        contentAlignment = endContentAlignment2
    ) {
        // The date range shows only when the daily range type is non-zero; for example, type 0
        // hides it.
        val showDailyRange = complexQueryParamsOf(queryParams).dateRange.daily.type != 0
        val containerModifier2 = Modifier.fillMaxWidth()
        // The DailyItemData given by the button is ignored; the detail opens from the original
        // Bill, which is where the refund-aware id is resolved.
        val detailOnClick: (DailyItemData) -> Unit = remember(scope, openDetails, queryParams, bill) {
            {
                onDailyDetailClick(
                    scope,
                    openDetails,
                    queryParams,
                    bill
                )
            }
        }
        DailyItem(
            pattern = item,
            scanFail = false,
            showRange = showDailyRange,
            containerModifier = containerModifier2,
            onButtonClick = detailOnClick
        )
        // The daily row uses the same selection toggle and remember keys as the non-daily row, so
        // both rows behave the same when selected.
        val clickFlag2 = bill.click
        val toggleOnClick2: () -> Unit = remember(
            includeSelected,
            dataSource,
            queryParams,
            panelLoading,
            scope,
            panelFlag,
            bill
        ) {
            {
                onBillSelectClick(
                    dataSource,
                    scope,
                    includeSelected,
                    queryParams,
                    panelLoading,
                    panelFlag,
                    bill
                )
            }
        }
        CashbookStatisticsToggle(
            click = clickFlag2,
            onClick = toggleOnClick2
        )
    }
}

/**
 * Launches the scroll animation to the first item and returns immediately; the animation is
 * cancelled along with the scope.
 */
fun scrollToTopOnClick(listState: LazyListState, scope: CoroutineScope) {
    scope.launch {
        listState.animateScrollToItem(0)
    }
}

/**
 * Always sets the flag to false, whatever its current value.
 */
fun hidePanelFlag(panelFlag: MutableState<Boolean>) {
    setPanelFlag(panelFlag, false)
}
