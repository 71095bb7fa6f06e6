package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockStatisticsStatCard
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedListDataSource
import kotlinx.coroutines.CoroutineScope

// List header item of the stock statistics panel: the filter panel followed by the summary card.
@Composable
fun LazyItemScope.StockStatisticsPanel(
    filterPanelParamView: StockFilterPanelParamView,
    configList: List<String>,
    filterState: MutableState<*>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<*>,
    pageIndexState: MutableIntState,
    stockListState: MutableState<*>,
    summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    stockTrendState: MutableState<*>,
    stockRankState: MutableState<*>,
    keyboardController: KeyboardCustomController,
    timeRangeParams: Map<String, Any?>,
    timestamp: Long,
    timeRangeState: State<*>,
    allCostValueColor: Color,
    statExpandedState: MutableState<Boolean>,
    loadingState: MutableState<*>,
    refreshingState: MutableState<*>,
    errorState: MutableState<*>,
    popupVisibleState: MutableState<*>,
    popupTypeState: MutableState<*>,
    popupItemsState: MutableState<*>,
    popupIndexState: MutableIntState,
    popupAnchorState: MutableState<*>
) {
    // Full-width column with 10dp of bottom padding. The filter panel comes first, so it sits
    // above the summary card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This is recomputed on every recomposition from the current filter. It is true only when
        // dateType exactly equals this escaped label, so any change to that label elsewhere must
        // be matched here.
        val isOnBoardDate = stockFilterParams(
            filterState
        ).dateType == "\u4e0a\u724c\u65e5\u671f"
        // Everything after configList is passed by position. Many of the handler lambdas have the
        // same shape, so swapping two of them still compiles but wires a control to the wrong
        // action. Keep this order in step with the panel's parameter list. Each lambda is wrapped
        // in remember so the panel gets the same instance across recompositions. A new instance is
        // built only when one of its keys changes. Values that are captured but not listed as
        // keys, such as loadingState, refreshingState and errorState, stay as they were when the
        // lambda was last built.
        StockStatisticsFilterPanel(
            filterPanelParamView,
            isOnBoardDate,
            configList,
            remember(
                filterState,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    switchStockType(
                        scope,
                        filterState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState
                    )
                }
            },
            remember(
                filterState
            ) {
                {
                    // The four person and account filter handlers take only filterState as a key.
                    // The popup state holders they forward are the ones captured when each lambda
                    // was built.
                    onNumFilterClick(
                        filterState,
                        popupVisibleState,
                        popupTypeState,
                        popupItemsState,
                        popupIndexState,
                        popupAnchorState
                    )
                }
            },
            remember(
                filterState
            ) {
                {
                    onPayPersonFilterClick(
                        filterState,
                        popupVisibleState,
                        popupTypeState,
                        popupItemsState,
                        popupIndexState,
                        popupAnchorState
                    )
                }
            },
            remember(
                filterState
            ) {
                {
                    onPayeePersonFilterClick(
                        filterState,
                        popupVisibleState,
                        popupTypeState,
                        popupItemsState,
                        popupIndexState,
                        popupAnchorState
                    )
                }
            },
            remember(
                filterState
            ) {
                {
                    onAccountFilterClick(
                        filterState,
                        popupVisibleState,
                        popupTypeState,
                        popupItemsState,
                        popupIndexState,
                        popupAnchorState
                    )
                }
            },
            remember(
                filterState,
                stockTrendState,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockRankState
            ) {
                {
                    // Arguments are positional and this callee takes stockTrendState second,
                    // unlike switchStockType and resetFilter. Follow this function's own parameter
                    // order.
                    toggleRealConsumeCostFilter(
                        scope,
                        filterState,
                        stockTrendState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockRankState
                    )
                }
            },
            remember(
                filterState,
                keyboardController,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    // confirmAggregation and openReportMenu also take keyboardController first,
                    // and it is among their keys.
                    confirmAggregation(
                        keyboardController,
                        filterState,
                        scope,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState
                    )
                }
            },
            remember(
                filterState,
                keyboardController,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    openReportMenu(
                        keyboardController,
                        filterState,
                        scope,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState
                    )
                }
            },
            remember(
                scope,
                timeRangeParams,
                timestamp,
                dataSource,
                pageIndexState,
                filterState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState,
                timeRangeState
            ) {
                {
                    // The four time-range handlers also key on timeRangeParams, timestamp and
                    // timeRangeState, so a change to any of these builds new lambdas. timestamp is
                    // a Long and is compared by value.
                    selectTimeRangePopupListType(
                        filterState,
                        scope,
                        timestamp,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        timeRangeParams,
                        timeRangeState
                    )
                }
            },
            remember(
                scope,
                timeRangeParams,
                timestamp,
                dataSource,
                pageIndexState,
                filterState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState,
                timeRangeState
            ) {
                {
                    toggleTimeRangeViewPopup(
                        filterState,
                        scope,
                        timestamp,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        timeRangeParams,
                        timeRangeState
                    )
                }
            },
            remember(
                scope,
                timeRangeParams,
                timestamp,
                dataSource,
                pageIndexState,
                filterState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState,
                timeRangeState
            ) {
                {
                    selectTimeRangeViewPopupListType(
                        filterState,
                        scope,
                        timestamp,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        timeRangeParams,
                        timeRangeState
                    )
                }
            },
            remember(
                scope,
                timeRangeParams,
                timestamp,
                filterState,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState,
                timeRangeState
            ) {
                {
                    // applyTimeRange takes scope first and filterState third. The three time-range
                    // handlers above start with filterState instead.
                    applyTimeRange(
                        scope,
                        timestamp,
                        filterState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        timeRangeParams,
                        timeRangeState
                    )
                }
            },
            remember(
                configList,
                filterState,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    // `it` is the value the panel hands to this callback. configList is a key, so
                    // a new list yields a new lambda.
                    selectConfig(
                        configList,
                        scope,
                        filterState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        it
                    )
                }
            },
            remember(
                filterState,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    // Takes the same arguments in the same order as switchStockType.
                    resetFilter(
                        scope,
                        filterState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState
                    )
                }
            }
        )
        // The card receives this summary object and, separately, the titles, values and heights
        // derived from the summary below.
        val stockStatSummaryData = stockSummaryData(
            summaryDataState
        )
        val isStatExpanded = isStatExpanded(
            statExpandedState
        )
        // These are the sizes of the selected pay-person and payee-person lists, and are zero when
        // none are selected.
        val payPersonCount = stockFilterParams(filterState).payPersons.size
        val payeePersonCount = stockFilterParams(filterState).payeePersons.size
        val allCostTitle = allCostText(stockSummaryData(summaryDataState))
        val allCostValue = allCostValue(stockSummaryData(summaryDataState))
        val noHecheCostTitle = noHecheCostText(stockSummaryData(summaryDataState))
        val noHecheCostValue = noHecheCostValue(stockSummaryData(summaryDataState))
        val perCostTitle = perCostText(stockSummaryData(summaryDataState))
        val perCostValue = perCostValue(stockSummaryData(summaryDataState))
        // Both heights are derived from the summary and the expanded flag together.
        val leftContentHeight = leftContentHeight(
            stockSummaryData(summaryDataState),
            isStatExpanded(statExpandedState)
        )
        val rightContentHeight = rightContentHeight(
            stockSummaryData(summaryDataState),
            isStatExpanded(statExpandedState)
        )
        // The empty-state text for the right side is derived from the filter, not from the
        // summary.
        val rightNoDataText = rightNoDataText(stockFilterParams(filterState))
        // Also passed by position. Neighbouring arguments of the same kind, such as the two counts
        // or the title and value pairs, can be transposed without a compile error.
        StockStatisticsStatCard(
            stockStatSummaryData,
            isStatExpanded,
            payPersonCount,
            payeePersonCount,
            allCostTitle,
            allCostValue,
            allCostValueColor,
            noHecheCostTitle,
            noHecheCostValue,
            perCostTitle,
            perCostValue,
            leftContentHeight,
            rightContentHeight,
            rightNoDataText,
            remember(
                filterState
            ) { item: StatisticsAmountItem ->
                leftItemText(
                    filterState,
                    item
                )
            },
            remember(
                filterState
            ) { item: StatisticsAmountItem ->
                rightItemText(
                    filterState,
                    item
                )
            },
            remember {
                ::onStatDetailClick
            },
            remember(
                statExpandedState
            ) {
                {
                    // Keyed on statExpandedState. The onStatDetailClick reference above is
                    // remembered with no keys, so it is created once for this composition.
                    toggleStatExpanded(
                        statExpandedState
                    )
                }
            }
        )
    }
}
