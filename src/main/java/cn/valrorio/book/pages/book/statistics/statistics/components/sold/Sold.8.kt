package cn.valrorio.book.pages.book.statistics.statistics.components.sold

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.StatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldStatisticsStatCard
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedListDataSource
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the sold-statistics filter panel above the summary card, in one white column with 10dp
 * bottom padding. It is an extension on LazyItemScope, so it is meant to be one item of a lazy
 * list. Every panel event goes to a top-level handler that receives the shared state holders, and
 * those handlers do the writing.
 */
@Composable
fun LazyItemScope.SoldPanelItem(
    view: SoldFilterPanelParamView,
    items: List<StatisticsFilterPanelItemData>,
    filterPanelTextColor: Color,
    filterPanelTextWeight: FontWeight,
    filterData: MutableState<SoldFilterData>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource,
    currentPageIndex: MutableIntState,
    isDataLoading: MutableState<Boolean>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    sold: MutableState<List<SlippingRankingData>>,
    pageCountData: MutableState<Int>,
    sortedByTextMap: Map<Int, String>,
    themeColor: Color,
    selectedPriceTypeIndex: MutableState<Int>,
    appDataManager: State<AppDataManager>,
    keyboardController: KeyboardCustomController,
    isExpanded: MutableState<Boolean>,
    isRefreshData: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    hasMoreData: MutableState<Boolean>,
    showDateFilterOrePriceRangeRankBottomSheetDialog: MutableState<Boolean>,
    selectedFilterTag: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    selectedDateTypeIndex: MutableIntState,
    selectDate: MutableState<SoldFilterSelectDateType>,
    currentManagerRole: MutableState<String>,
)
{
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = colorResource(R.color.color_FFFFFF)
            ).padding(
                bottom = 10.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This is an exact string match. Any other dateType, including an empty string, gives
        // false.
        val isShangci = (filterData.value.dateType == "上牌日期")
        // The label depends on both the filter value and the selected price-type index. Both are
        // read here, so a change to either recomposes this item.
        val priceText = currentPriceTypeText(filterData.value, selectedPriceTypeIndex.value)
        val panelTextColor = filterPanelTextColor
        // priceType values 0, 1 and 2 hide the tax item. Only 3 and above show it.
        val showTaxItem = filterData.value.priceType > 2

        // remember compares its keys with equals. The keys here are the state holders themselves,
        // so writing a new value into filterData or sold does not rebuild the lambda. Only passing
        // a different holder instance does. isRefreshData, isLoadingMore and hasMoreData are
        // captured but are not keys.
        val onRefreshClick = remember(
            filterData,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            {
                refreshSoldData(
                    scope = scope,
                    filterData = filterData,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData
                )
            }
        }

        // This is keyed on filterData alone. The other captured holders stay the ones from the
        // composition in which this filterData instance first arrived.
        val onDateFilterClick = remember(filterData) {
            {
                openSoldDateFilter(
                    filterData = filterData,
                    showDateFilterOrePriceRangeRankBottomSheetDialog = showDateFilterOrePriceRangeRankBottomSheetDialog,
                    selectedFilterTag = selectedFilterTag,
                    showDatePicker = showDatePicker,
                    selectedDateTypeIndex = selectedDateTypeIndex,
                    selectDate = selectDate
                )
            }
        }

        val onPriceFilterClick = remember(filterData) {
            {
                openSoldPriceFilter(
                    filterData = filterData,
                    showDateFilterOrePriceRangeRankBottomSheetDialog = showDateFilterOrePriceRangeRankBottomSheetDialog,
                    selectedFilterTag = selectedFilterTag,
                    showDatePicker = showDatePicker,
                    selectedDateTypeIndex = selectedDateTypeIndex,
                    selectDate = selectDate
                )
            }
        }

        val onPersonFilterClick = remember(filterData) {
            {
                openSoldPersonFilter(
                    filterData = filterData,
                    showDateFilterOrePriceRangeRankBottomSheetDialog = showDateFilterOrePriceRangeRankBottomSheetDialog,
                    selectedFilterTag = selectedFilterTag,
                    showDatePicker = showDatePicker,
                    selectedDateTypeIndex = selectedDateTypeIndex,
                    selectDate = selectDate
                )
            }
        }

        val onTypeFilterClick = remember(filterData) {
            {
                openSoldTypeFilter(
                    filterData = filterData,
                    showDateFilterOrePriceRangeRankBottomSheetDialog = showDateFilterOrePriceRangeRankBottomSheetDialog,
                    selectedFilterTag = selectedFilterTag,
                    showDatePicker = showDatePicker,
                    selectedDateTypeIndex = selectedDateTypeIndex,
                    selectDate = selectDate
                )
            }
        }

        // Unlike onRefreshClick, this passes sold before dataSource. That order changes nothing,
        // because every argument is named.
        val onLoadPageData = remember(
            filterData,
            sold,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            pageCountData
        ) {
            {
                loadSoldPage(
                    scope = scope,
                    filterData = filterData,
                    sold = sold,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    pageCountData = pageCountData
                )
            }
        }

        // sortedByTextMap is a key and is compared with equals. A new map with the same entries
        // counts as unchanged and keeps the old lambda. A map with different contents rebuilds it.
        val onPriceTypeChanged = remember(
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            filterData,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                updateSoldPrice(
                    themeColor = themeColor,
                    scope = scope,
                    filterData = filterData,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    appDataManager = appDataManager
                )
            }
        }

        // Submit and close both receive the paging and data holders, not just the keyboard
        // controller. Closing the keyboard can therefore affect the list data, just as submitting
        // can.
        val onKeyboardSubmit = remember(
            filterData,
            keyboardController,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            {
                submitSoldKeyboard(
                    keyboardController = keyboardController,
                    filterData = filterData,
                    scope = scope,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData
                )
            }
        }

        val onKeyboardClose = remember(
            filterData,
            keyboardController,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            {
                closeSoldKeyboard(
                    keyboardController = keyboardController,
                    filterData = filterData,
                    scope = scope,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData
                )
            }
        }

        // The panel's onFilterResetAll slot is wired to clearSoldSearch. Keep this pairing in mind
        // when tracing which action a button triggers.
        val onFilterResetAll = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            dataSource,
            currentPageIndex,
            filterData,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                clearSoldSearch(
                    filterData = filterData,
                    scope = scope,
                    themeColor = themeColor,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        // The panel's onFilterClearAll slot is wired to confirmSoldSearch, not to a clearing
        // handler.
        val onFilterClearAll = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            dataSource,
            currentPageIndex,
            filterData,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                confirmSoldSearch(
                    filterData = filterData,
                    scope = scope,
                    themeColor = themeColor,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        // The panel's onFilterResetDefault slot is wired to resetSoldFilter. It gets the same full
        // set of holders as the other reset and confirm handlers, including theme colour,
        // price-type index and appDataManager.
        val onFilterResetDefault = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            dataSource,
            currentPageIndex,
            filterData,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                resetSoldFilter(
                    filterData = filterData,
                    scope = scope,
                    themeColor = themeColor,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        val onFilterExport = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            dataSource,
            currentPageIndex,
            filterData,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                exportSoldReport(
                    filterData = filterData,
                    scope = scope,
                    themeColor = themeColor,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        val onRankingSelected = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            filterData,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                selectSoldCategory(
                    scope = scope,
                    themeColor = themeColor,
                    filterData = filterData,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        // This is the only handler that takes an argument: the tapped panel entry. items is a key,
        // so passing a new list that is not equal to the old one rebuilds the lambda.
        val onFilterItemSelected = remember(
            items,
            filterData,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            { itemType: StatisticsFilterPanelItemData ->
                selectSoldItem(
                    items = items,
                    scope = scope,
                    filterData = filterData,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    itemType = itemType
                )
            }
        }

        val onFilterParamViewClear = remember(
            filterData,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            {
                clearSoldFilter(
                    scope = scope,
                    filterData = filterData,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData
                )
            }
        }

        // The panel is emitted before the card. With Arrangement.Top, that places it first in the
        // column.
        SoldStatisticsFilterPanel(
            view = view,
            isShangci = isShangci,
            items = items,
            priceText = priceText,
            panelTextColor = panelTextColor,
            panelTextWeight = filterPanelTextWeight,
            showTaxItem = showTaxItem,
            onRefreshClick = onRefreshClick,
            onDateFilterClick = onDateFilterClick,
            onPriceFilterClick = onPriceFilterClick,
            onPersonFilterClick = onPersonFilterClick,
            onTypeFilterClick = onTypeFilterClick,
            onLoadPageData = onLoadPageData,
            onPriceTypeChanged = onPriceTypeChanged,
            onKeyboardSubmit = onKeyboardSubmit,
            onKeyboardClose = onKeyboardClose,
            onFilterResetAll = onFilterResetAll,
            onFilterClearAll = onFilterClearAll,
            onFilterResetDefault = onFilterResetDefault,
            onFilterExport = onFilterExport,
            onRankingSelected = onRankingSelected,
            onFilterItemSelected = onFilterItemSelected,
            onFilterParamViewClear = onFilterParamViewClear
        )

        // These values are read once per composition and passed down as plain values. Reading
        // .value here is what makes this item recompose when the summary or the expanded flag
        // changes.
        val data = summaryData.value
        val expanded = isExpanded.value
        // Hidden for administrators (管理员) and partners (合伙人)
        val showPriceColumn = currentManagerRole.value != "管理员" && currentManagerRole.value != "合伙人"
        // These are list sizes of the selected payer and payee persons. An empty selection gives
        // 0.
        val soldCount = filterData.value.payPersons.size
        val tradeCount = filterData.value.payeePersons.size
        // The heights are recomputed on every recomposition from the current summary and expanded
        // state. They are not remembered, so they always match the data shown.
        val leftContentHeightDp = leftContentHeight(summaryData.value, isExpanded.value)
        val rightContentHeightDp = rightContentHeight(summaryData.value, isExpanded.value)
        // The right-hand empty text is derived from the filter, not the summary. It can change
        // even when the summary does not.
        val noTradeText = rightNoDataText(filterData.value)
        // The lambda receives the filterData holder rather than its value. It therefore stays the
        // same object when the filter value changes, and is rebuilt only if a different holder is
        // passed.
        val formatAmountItem: (StatisticsAmountItem) -> String = remember(filterData) {
            { item -> formatSoldAmount(filterData, item) }
        }
        val formatCountItem: (StatisticsAmountItem) -> String = remember(filterData) {
            { item -> formatSoldCount(filterData, item) }
        }
        val onDetailClick: () -> Unit = remember { {} }
        // Keyed on the isExpanded holder. The card gets a stable callback, and toggling writes
        // through the same holder that expanded was read from above.
        val onToggleExpanded: () -> Unit = remember(isExpanded) {
            { toggleSoldExpanded(isExpanded) }
        }

        // The card receives values already read from state, plus callbacks. It does not get the
        // mutable holders directly, apart from what the format and toggle lambdas capture.
        SoldStatisticsStatCard(
            data = data,
            expanded = expanded,
            showPriceColumn = showPriceColumn,
            soldCount = soldCount,
            tradeCount = tradeCount,
            leftContentHeightDp = leftContentHeightDp,
            rightContentHeightDp = rightContentHeightDp,
            noTradeText = noTradeText,
            formatAmountItem = formatAmountItem,
            formatCountItem = formatCountItem,
            onDetailClick = onDetailClick,
            onToggleExpanded = onToggleExpanded
        )
    }
}
