package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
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
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexFilterPanelParamView
import cn.valrorio.book.services.bookComplexBillService
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope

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
    // Fixed sizes handed to SmoothPagedList as its minimum height and per-row height.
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
    // Read from the service on each recomposition, not cached here.
    val loadingText = bookComplexBillService.loadingText
    // Keyed on refreshState, so the same refresh callback is kept while that holder is the same
    // object.
    val onRefresh = remember(refreshState) { RefreshBillsFunction(refreshState) }
    // Rebuilt only when one of these four holders is replaced. Writes to their values reuse the
    // same loader.
    val onLoadMore = remember(billsState, dataSource, pageState, loadState) {
        LoadMoreBillsFunction(dataSource, billsState, pageState, loadState)
    }
    // The header is rebuilt only when one of these keys changes. headerState, menuState,
    // expandedState and the other holders passed below are not keys, so the header keeps the ones
    // captured when these keys last changed.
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
    // Depends only on footerHeight, so filter, sort or bill changes never rebuild the footer.
    val footer: LazyListScope.() -> Unit = remember(footerHeight) {
        {
            cashbookStatisticsComplexPanelLambda163Lambda157Lambda141Lambda140(footerHeight, this)
        }
    }
    // Not remembered, so a new lambda is created on every recomposition. It reads headerState when
    // the list has no bills.
    val emptyContent: @Composable LazyItemScope.() -> Unit = {
        cashbookStatisticsComplexPanelLambda163Lambda157Lambda142(headerState, this)
    }
    // Remembered with no keys, so every recomposition hands the list the same key function. The
    // key is derived from each Bill.
    val itemKey = remember<(Bill) -> Any> { ::cashbookStatisticsComplexPanelLambda163Lambda157Lambda144Lambda143 }

    // Pull-to-refresh is always on here. The rows, header, footer and empty view all come from the
    // callbacks built above.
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
    // The filter panel is added as one list item, so it scrolls together with the bill rows.
    listScope.item {
        cashbookStatisticsComplexPanelLambda163Lambda157Lambda138Lambda137Lambda136(
            filterPanelParamView, filterMap, accountId, refreshState, filterState, coroutineScope,
            dataSource, pageState, summaryState, selectedState, billsState, loadState, periodState,
            bookId, sortState, headerState, menuState, expandedState, lockIndicatorState,
            lockedState, checkedState, tabIndexState, needReloadState, keywordState, this
        )
    }
}
