package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.StockCondition
import cn.valrorio.book.services.StockDelFilters
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Stock screen helpers: opening the search-filter and brand-filter pages, and
// removing or clearing the filters that are currently selected.

private fun onSearchFilterClick(
    scope: CoroutineScope,
    filterEvent: String,
    stockCondition: MutableState<StockCondition>,
    stockParams: MutableState<StockFilterParams>,
    billList: MutableState<List<Bill>>,
    returnStateKey: String,
    listState: LazyListState,
    selectedBillIds: MutableState<List<Long>>,
    currentBookId: MutableState<Long>,
    memberRole: MutableState<String?>,
    noMore: MutableState<Boolean?>,
    pageNum: MutableIntState,
    latestOnNavigate: State<((String, Map<String, Any>) -> Unit)>
) {
    // Filters are loaded before navigating, so the child page opens with the latest option lists
    // and never with stale ones.
    scope.launch {
        Uni.showLoading()
        val filters: StockDelFilters = try {
            // Loading runs on the IO dispatcher so the launching scope is not blocked. The result
            // comes back on the caller's context before navigateChild runs.
            withContext(Dispatchers.IO) { stockFilterService.loadFilters() }
        } finally {
            // Hiding the loader in finally means it is dismissed even when loadFilters throws. The
            // exception then leaves the coroutine, so navigation is skipped.
            Uni.hideLoading()
        }
        // Option lists come from the freshly loaded filters, and the current selections come from
        // stockParams. Brand and pay-account sections are hidden on this page, since the brand has
        // its own picker.
        navigateChild(
            returnStateKey = returnStateKey,
            listState = listState,
            stockParams = stockParams,
            stockCondition = stockCondition,
            billList = billList,
            selectedBillIds = selectedBillIds,
            currentBookId = currentBookId,
            memberRole = memberRole,
            noMore = noMore,
            pageNum = pageNum,
            latestOnNavigate = latestOnNavigate,
            path = "pages/book/common/search_filter/search_filter",
            params = mapOf(
                "carport" to filters.carport,
                "filter" to readStockCondition(stockCondition).filter,
                "getcarChannel" to filters.getcarChannel,
                "carLabel" to filters.carLabel,
                "payAccounts" to filters.payAccounts,
                "carports" to readStockParams(stockParams).carports,
                "filters" to readStockParams(stockParams).filters,
                "getcarChannels" to readStockParams(stockParams).getcarChannels,
                "carLabels" to readStockParams(stockParams).carLabels,
                "payAccounts" to readStockParams(stockParams).payAccounts,
                "showBrand" to false,
                "showPayAccount" to false,
                "event" to filterEvent,
                "callbackId" to filterEvent,
                "carType" to resolveStockCarType(readBillList(billList))
            )
        )
    }
}

/**
 * Unlike the search filter, no data is loaded first, so this navigates straight away without a
 * loader.
 */
private fun onBrandFilterClick(
    filterEvent: String,
    billList: MutableState<List<Bill>>,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    selectedBillIds: MutableState<List<Long>>,
    currentBookId: MutableState<Long>,
    memberRole: MutableState<String?>,
    noMore: MutableState<Boolean?>,
    pageNum: MutableIntState,
    latestOnNavigate: State<((String, Map<String, Any>) -> Unit)>
) {
    // Opens the car-system picker at level 2. event and callbackId carry the same filterEvent so
    // the picked result is routed back to this screen.
    navigateChild(
        returnStateKey = returnStateKey,
        listState = listState,
        stockParams = stockParams,
        stockCondition = stockCondition,
        billList = billList,
        selectedBillIds = selectedBillIds,
        currentBookId = currentBookId,
        memberRole = memberRole,
        noMore = noMore,
        pageNum = pageNum,
        latestOnNavigate = latestOnNavigate,
        path = "pages/common/carsystem/carsystem",
        params = mapOf(
            "level" to 2,
            "event" to filterEvent,
            "callbackId" to filterEvent,
            "carType" to resolveStockCarType(readBillList(billList))
        )
    )
}

/**
 * Removes the values of one selected-filter chip and reloads. List groups drop only the chip's
 * texts, while receivers, sort and brand are reset as a whole. An unknown item.type keeps the
 * params as they are but still reloads from page 1.
 */
private fun removeSelectedFilter(
    stockParams: MutableState<StockFilterParams>,
    returnStateKey: String,
    memberRole: MutableState<String?>,
    currentBookId: MutableState<Long>,
    latestOnFilterChange: State<((StockFilterParams) -> Unit)?>,
    scope: CoroutineScope,
    showLoading: MutableState<Boolean>,
    showRefreshing: MutableState<Boolean>,
    showEmpty: MutableState<Boolean>,
    bookIdFilter: MutableState<Long>,
    pageNum: MutableIntState,
    listState: LazyListState,
    logger: Logger,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    isFilterVisible: MutableState<Boolean>,
    isSheetVisible: MutableState<Boolean>,
    isPickerVisible: MutableState<Boolean>,
    isSearchVisible: MutableState<Boolean>,
    selectedBookId: MutableState<Long>,
    selectedBillIds: MutableState<List<Long>>,
    latestOnShare: State<((StockStockShareBillsPayload) -> Unit)?>,
    latestOnBillsChange: State<((StockBillsChangePayload) -> Unit)?>,
    item: StockSelectedFilterItem
) {
    // Whatever group is edited, currentPage is forced to 1, because the earlier pages no longer
    // match the new query.
    reloadWithStockParams(
        returnStateKey = returnStateKey,
        stockParams = stockParams,
        memberRole = memberRole,
        currentBookId = currentBookId,
        latestOnFilterChange = latestOnFilterChange,
        scope = scope,
        showLoading = showLoading,
        showRefreshing = showRefreshing,
        showEmpty = showEmpty,
        bookIdFilter = bookIdFilter,
        pageNum = pageNum,
        listState = listState,
        logger = logger,
        stockCondition = stockCondition,
        billList = billList,
        isFilterVisible = isFilterVisible,
        isSheetVisible = isSheetVisible,
        isPickerVisible = isPickerVisible,
        isSearchVisible = isSearchVisible,
        selectedBookId = selectedBookId,
        selectedBillIds = selectedBillIds,
        latestOnShare = latestOnShare,
        latestOnBillsChange = latestOnBillsChange,
        // Drops the removed group's values (or resets it), then reloads from the first page
        queryState = when (item.type) {
            "筛选" -> {
                // The params are read once and copied with only filters replaced, so all other
                // groups and the query stay as they were.
                val params = readStockParams(stockParams)
                // filterNot keeps the remaining values in their order and drops every value that
                // appears in item.texts. For example, filters [A, B, C] with texts [B] gives [A,
                // C]. An empty texts list leaves the group unchanged.
                val nextFilters = readStockParams(stockParams).filters.filterNot { it in item.texts }
                params.copy(filters = nextFilters)
            }
            "收车渠道" -> readStockParams(stockParams).copy(
                getcarChannels = readStockParams(stockParams).getcarChannels.filterNot { it in item.texts }
            )
            "车库位置" -> readStockParams(stockParams).copy(
                carports = readStockParams(stockParams).carports.filterNot { it in item.texts }
            )
            "收车人" -> readStockParams(stockParams).copy(receivers = emptyList())
            "排序方式" -> readStockParams(stockParams).copy(sortBy = "收车日期从近到远")
            "车辆标签" -> readStockParams(stockParams).copy(
                carLabels = readStockParams(stockParams).carLabels.filterNot { it in item.texts }
            )
            "车辆品牌" -> readStockParams(stockParams).copy(
                brand = "全部",
                brandTags = BrandFilterInfo()
            )
            else -> readStockParams(stockParams)
        }.copy(currentPage = 1)
    )
}

/**
 * Resets every filter group and also the search query, then reloads from page 1.
 * removeSelectedFilter, by contrast, touches one group and keeps the query.
 */
private fun clearSelectedFilters(
    stockParams: MutableState<StockFilterParams>,
    returnStateKey: String,
    memberRole: MutableState<String?>,
    currentBookId: MutableState<Long>,
    latestOnFilterChange: State<((StockFilterParams) -> Unit)?>,
    scope: CoroutineScope,
    showLoading: MutableState<Boolean>,
    showRefreshing: MutableState<Boolean>,
    showEmpty: MutableState<Boolean>,
    bookIdFilter: MutableState<Long>,
    pageNum: MutableIntState,
    listState: LazyListState,
    logger: Logger,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    isFilterVisible: MutableState<Boolean>,
    isSheetVisible: MutableState<Boolean>,
    isPickerVisible: MutableState<Boolean>,
    isSearchVisible: MutableState<Boolean>,
    selectedBookId: MutableState<Long>,
    selectedBillIds: MutableState<List<Long>>,
    latestOnShare: State<((StockStockShareBillsPayload) -> Unit)?>,
    latestOnBillsChange: State<((StockBillsChangePayload) -> Unit)?>
) {
    // The reset values here ("全部" brand, the default sortBy, empty lists) match the per-group
    // resets in removeSelectedFilter. Keep both in sync so that clearing and removing a chip give
    // the same defaults.
    reloadWithStockParams(
        returnStateKey = returnStateKey,
        stockParams = stockParams,
        memberRole = memberRole,
        currentBookId = currentBookId,
        latestOnFilterChange = latestOnFilterChange,
        scope = scope,
        showLoading = showLoading,
        showRefreshing = showRefreshing,
        showEmpty = showEmpty,
        bookIdFilter = bookIdFilter,
        pageNum = pageNum,
        listState = listState,
        logger = logger,
        stockCondition = stockCondition,
        billList = billList,
        isFilterVisible = isFilterVisible,
        isSheetVisible = isSheetVisible,
        isPickerVisible = isPickerVisible,
        isSearchVisible = isSearchVisible,
        selectedBookId = selectedBookId,
        selectedBillIds = selectedBillIds,
        latestOnShare = latestOnShare,
        latestOnBillsChange = latestOnBillsChange,
        queryState = readStockParams(stockParams).copy(
            getcarChannels = emptyList(),
            carports = emptyList(),
            brand = "全部",
            receivers = emptyList(),
            brandTags = BrandFilterInfo(),
            carLabels = emptyList(),
            sortBy = "收车日期从近到远",
            query = "",
            currentPage = 1,
            filters = emptyList()
        )
    )
}
