package cn.valrorio.book.pages.book.statistics.statistics.components.history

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
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryStatisticsStatCard
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsAmountItem
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedListDataSource
import kotlinx.coroutines.CoroutineScope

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
