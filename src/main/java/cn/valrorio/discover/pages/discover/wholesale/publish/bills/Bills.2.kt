package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R

/**
 * File-level cache of filter params keyed by book id. It outlives this screen, so a fresh entry
 * for the same book starts from the params stored here instead of the defaults.
 */
private val wholesalePublishBillsStockParamsCache = mutableMapOf<Long, StockFilterParams>()

/**
 * Screen for picking the stock vehicles of a wholesale publish: restores the saved page state,
 * keeps the filter and list state, and shows the top bar with the bill list or a status message.
 */
@Composable
private fun WholesalePublishBillsScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val scope = rememberCoroutineScope()
    val billsParams = remember(params) { toBillsPageParams(params) }
    val targetBookId = billsParams.targetBookId
    // The book id is part of the key, so each book keeps its own saved page state and its own
    // picker events.
    val returnStateKey = remember(targetBookId) { "wholesale-publish-bills|$targetBookId" }
    val returnState = remember(returnStateKey) {
        // A null result means a fresh entry. A non-null one means the screen is being rebuilt from
        // a saved snapshot. The cast throws if the key holds a value of another type.
        PageReturnStateStore.take(returnStateKey) as WholesalePublishBillsReturnSnapshot?
    }
    // The sticky keys extend the return-state key, so a selection made in a picker for one book
    // can never be applied to another.
    val personStickyKey = remember(returnStateKey) { "$returnStateKey|person" }
    val sortStickyKey = remember(returnStateKey) { "$returnStateKey|sort" }
    val filterStickyKey = remember(returnStateKey) { "$returnStateKey|filter" }
    val brandStickyKey = remember(returnStateKey) { "$returnStateKey|brand" }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = returnState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = returnState?.listOffset ?: 0
    )
    val pageBg = colorResource(R.color.color_FFFFFF)
    val bodyBg = colorResource(R.color.color_F0F0F0)
    val titleColor = colorResource(R.color.color_333333)
    val hintColor = colorResource(R.color.color_A9A9A9)
    // These states are keyed by book id, so switching books drops them. Each one starts from the
    // snapshot when there is one.
    val billList = remember(targetBookId) { mutableStateOf(returnState?.billList ?: emptyList()) }
    // Loading starts true only on a fresh entry, because only that path loads the first page. A
    // restored list is shown straight away.
    val loading = remember(targetBookId) { mutableStateOf(returnState == null) }
    val errorText = remember(targetBookId) { mutableStateOf(returnState?.errorText.orEmpty()) }
    val stockParams = remember(targetBookId) {
        mutableStateOf(returnState?.stockParams ?: StockFilterParams())
    }
    val stockCondition = remember(targetBookId) { mutableStateOf(returnState?.stockCondition ?: StockCondition()) }
    // Seeded from the restored params, so the search box shows the keyword the list was filtered
    // by.
    val searchText = remember(targetBookId) { mutableStateOf(stockParams.value.search) }
    // A fresh entry loads the first page; coming back from a picker applies its pending selections.
    LaunchedEffect(targetBookId) {
        Uni.hideKeyboard()
        // Coming back from a picker: the saved list is kept, and each pending selection is applied
        // once. The order is person, sort, filter, brand. Each apply call gets the same state
        // holders, so a later one works on what an earlier one left.
        if (returnState != null) {
            EventUtil.consumeSticky(personStickyKey)?.let { event ->
                wholesalePublishBillsScreenApplyPersonSelection(
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    scope = scope,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    selected = event
                )
            }
            EventUtil.consumeSticky(sortStickyKey)?.let { event ->
                wholesalePublishBillsScreenApplySortSelection(
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    scope = scope,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    selected = event
                )
            }
            EventUtil.consumeSticky(filterStickyKey)?.let { event ->
                wholesalePublishBillsScreenApplyFilterSelection(
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    scope = scope,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    selected = event
                )
            }
            EventUtil.consumeSticky(brandStickyKey)?.let { event ->
                wholesalePublishBillsScreenApplyBrandSelection(
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    scope = scope,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    selected = event
                )
            }
            // Skips the first-page load, so the restored list and scroll position stay unless an
            // apply call above replaced them.
            return@LaunchedEffect
        }
        // Falls back to default params when nothing is cached for this book.
        val currentParams = wholesalePublishBillsStockParamsCache[targetBookId]
            ?: StockFilterParams()
        // reset = true makes the load start over from the first page with the given params.
        wholesalePublishBillsScreenLoadFirstPage(
            targetBookId = targetBookId,
            scope = scope,
            stockParams = stockParams,
            loading = loading,
            errorText = errorText,
            searchText = searchText,
            billList = billList,
            stockCondition = stockCondition,
            params = currentParams,
            reset = true
        )
    }
    // Keyed on Unit, so the keys captured on the first composition are the ones removed. Clearing
    // them when the screen leaves composition stops an unconsumed selection from being applied on
    // a later entry.
    DisposableEffect(Unit) {
        onDispose {
            EventUtil.removeSticky(personStickyKey)
            EventUtil.removeSticky(sortStickyKey)
            EventUtil.removeSticky(filterStickyKey)
            EventUtil.removeSticky(brandStickyKey)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bodyBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "选择批发车辆",
            backgroundColor = pageBg,
            titleColor = titleColor,
            iconColor = titleColor,
            onBack = { wholesalePublishBillsScreenExitPage(returnStateKey, onBack) }
        )
        // Reading the state here recomposes the top bar on every keystroke. The list reloads only
        // when a search is submitted.
        val currentSearchText = searchText.value
        val selectedFilterItems = wholesalePublishBillsScreenSelectedFilters(stockParams)
        StockTopBar(
            currentSearchText,
            selectedFilterItems,
            Modifier
                .fillMaxWidth()
                .background(pageBg),
            { searchText.value = it },
            {
                // Typing only updates the text. This callback receives the keyword to search for.
                wholesalePublishBillsScreenSubmitSearch(
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    scope = scope,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    keyword = it
                )
            },
            {
                wholesalePublishBillsScreenOnGetcarPersonFilterClick(
                    scope = scope,
                    personEvent = personStickyKey,
                    targetBookId = targetBookId,
                    stockParams = stockParams,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    listState = listState
                )
            },
            {
                wholesalePublishBillsScreenOnSortFilterClick(
                    sortEvent = sortStickyKey,
                    stockCondition = stockCondition,
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    scope = scope,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    listState = listState
                )
            },
            {
                wholesalePublishBillsScreenOnSearchFilterClick(
                    scope = scope,
                    filterEvent = filterStickyKey,
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    listState = listState
                )
            },
            {
                wholesalePublishBillsScreenOnBrandFilterClick(
                    brandEvent = brandStickyKey,
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    scope = scope,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    listState = listState
                )
            },
            {
                wholesalePublishBillsScreenRemoveSelectedFilter(
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    scope = scope,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    item = it
                )
            },
            {
                wholesalePublishBillsScreenClearSelectedFilters(
                    stockParams = stockParams,
                    targetBookId = targetBookId,
                    scope = scope,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition
                )
            }
        )
        // Loading takes priority over an error, and an error over the empty message. A blank error
        // text counts as no error.
        when {
            loading.value -> {
                CenterMessage(
                    text = "正在加载车辆...",
                    color = hintColor
                )
            }
            errorText.value.isNotBlank() -> {
                CenterMessage(
                    text = errorText.value,
                    color = hintColor
                )
            }
            billList.value.isEmpty() -> {
                CenterMessage(
                    text = "暂无库存车辆",
                    color = hintColor
                )
            }
            else -> {
                // Shares listState with the filter and navigation handlers, so they can store the
                // current scroll position before leaving.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(bodyBg)
                        .padding(top = 8.dp),
                    state = listState
                ) {
                    wholesalePublishBillsScreenBillListContent(
                        billList = billList,
                        scope = scope,
                        returnStateKey = returnStateKey,
                        stockParams = stockParams,
                        stockCondition = stockCondition,
                        errorText = errorText,
                        listState = listState,
                        onNavigate = onNavigate,
                        listScope = this
                    )
                }
            }
        }
    }
}
