package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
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
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexStatisticsStatCard
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsAmountItem
import cn.valrorio.common.components.SmoothPagedListDataSource
import kotlinx.coroutines.CoroutineScope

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
    // The filter panel and the stat card form one lazy-list entry, so they scroll and recompose
    // together as a single row.
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The tags are read here and passed to the panel. The tenth callback below receives
            // one of these items as its argument.
            val selectedTags = cashbookStatisticsComplexPanelTags(selectedTagsState)

            // Each callback is cached with remember, so the panel gets the same lambda instance
            // across recompositions. A new lambda is built only when one of the listed keys
            // changes. States passed to the call but not listed as keys keep the values captured
            // by the composition that built the lambda.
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
            // panelState is the only key here, so this lambda is rebuilt only when that state
            // object changes. The picker states it passes are not keys.
            val onFilterAction2 = remember(panelState) {
                {
                    complexFilterAction2(
                        panelState, pickerVisibleState, pickerTitleState, pickerItemsState,
                        pickerSelectedIndexState, pickerSelectedState
                    )
                }
            }
            // Same key and same arguments as the previous callback. Only the target function
            // differs.
            val onFilterAction3 = remember(panelState) {
                {
                    complexFilterAction3(
                        panelState, pickerVisibleState, pickerTitleState, pickerItemsState,
                        pickerSelectedIndexState, pickerSelectedState
                    )
                }
            }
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
            // Callbacks five to eight share one key set and one argument order. Only the function
            // they call differs.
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
            // It captures the same states as the first callback, but the call takes scope before
            // cashbookId.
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
            // This is the only callback that takes an argument: the tag item being acted on.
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
            // The eleven callbacks are passed by position, so their order must match the panel's
            // parameter order. Most take no argument, so a swapped pair may still compile and wire
            // a control to the wrong action.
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

            val summary = cashbookStatisticsComplexPanelSummary(summaryState)
            val dateRange = cashbookStatisticsComplexPanelPanel(panelState).dateRange
            val wide = cashbookStatisticsComplexPanelWide(wideState)
            // The flag is true for any role other than the two listed strings, including an empty
            // role.
            val showRole = cashbookStatisticsComplexPanelRole(roleState) != "管理员" && cashbookStatisticsComplexPanelRole(roleState) != "合伙人"
            // Both counts are the sizes of the panel's current person selections, so an empty
            // selection gives zero.
            val payCount = cashbookStatisticsComplexPanelPanel(panelState).payPersons.size
            val payeeCount = cashbookStatisticsComplexPanelPanel(panelState).payeePersons.size
            // Each cost text is built from both the panel state and the summary, while each value
            // comes from the summary's stock fields alone. Both chart heights are 520.dp in wide
            // mode and 280.dp otherwise. The two label resolvers are keyed on panelState only. The
            // item-click lambda has no keys and is built once for the life of this item. The
            // detail-card toggle is rebuilt only when the wideState object changes.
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
