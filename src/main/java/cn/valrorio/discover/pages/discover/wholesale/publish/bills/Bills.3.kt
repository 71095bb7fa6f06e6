package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.StockCondition
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("WholesalePublishBillsPage")

/**
 * Top-level, so it outlives any one page instance. Keyed by book id, so each book keeps its own
 * last-used filters.
 */
private val wholesalePublishBillsStockParamsCache = mutableMapOf<Long, StockFilterParams>()

private fun saveReturnState(
    pageId: String,
    listState: LazyListState,
    stockParamsState: MutableState<StockFilterParams>,
    stockConditionState: MutableState<StockCondition>,
    listDataState: MutableState<List<Bill>>,
    searchState: MutableState<String>
) {
    // Saved before leaving the page so it can be restored on return. toList() gives the snapshot
    // its own list, separate from later changes to the page's list.
    PageReturnStateStore.put(
        pageId,
        WholesalePublishBillsReturnSnapshot(
            stockParamsState.value.copyStockParams(),
            stockConditionState.value,
            listDataState.value.toList(),
            searchState.value,
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset
        )
    )
}

private fun navigateChild(
    navigate: (String, Map<String, Any>) -> Unit,
    pageId: String,
    listState: LazyListState,
    stockParamsState: MutableState<StockFilterParams>,
    stockConditionState: MutableState<StockCondition>,
    listDataState: MutableState<List<Bill>>,
    searchState: MutableState<String>,
    url: String,
    params: Map<String, Any>
) {
    saveReturnState(pageId, listState, stockParamsState, stockConditionState, listDataState, searchState)
    navigate(url, params)
}

/**
 * Dropping the old listener first stops a second registration from firing the callback twice.
 * Consuming the sticky event stops a stale result from reaching the new listener as soon as it
 * subscribes.
 */
private fun registerChildCallback(callbackToken: String, callback: (Any?) -> Unit) {
    EventUtil.off(callbackToken)
    EventUtil.consumeSticky(callbackToken)
    EventUtil.on(callbackToken, callback)
}

private fun exitPage(pageId: String, back: () -> Unit) {
    // The saved snapshot is cleared on a real exit, so the next visit starts fresh instead of
    // restoring.
    PageReturnStateStore.remove(pageId)
    back()
}

private fun selectedFilters(stockParamsState: MutableState<StockFilterParams>): List<SelectedFilterItem> =
    buildSelectedFilters(stockParamsState.value)

// Stores the params in the page state and the per-book cache; optionally pushes them to the shared stock service.
private fun applyStockParams(
    bookId: Long,
    stockParams: MutableState<StockFilterParams>,
    searchText: MutableState<String>,
    params: StockFilterParams,
    isSwitchedBook: Boolean = true
): StockFilterParams {
    // The cache gets its own copy, apart from the one held in page state.
    val nextParams = params.copyStockParams()
    stockParams.value = nextParams
    searchText.value = nextParams.search
    wholesalePublishBillsStockParamsCache[bookId] = nextParams.copyStockParams()
    // When the book is not yet current, the shared stock service is left untouched here. The load
    // coroutine pushes the params after it selects the book.
    if (isSwitchedBook) {
        bookStockBillService.editStockParams { it.applyFrom(nextParams) }
    }
    return nextParams
}

private fun loadFirstPage(
    bookId: Long,
    scope: CoroutineScope,
    stockParams: MutableState<StockFilterParams>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    params: StockFilterParams = stockParams.value,
    showLoading: Boolean = true
) {
    // A non-positive book id never reaches the service. The page shows an error and no request is
    // made.
    if (bookId <= 0L) {
        loading.value = false
        errorText.value = "账本参数错误，请重新选择"
        return
    }
    val nextParams = applyStockParams(
        bookId = bookId,
        stockParams = stockParams,
        searchText = searchText,
        params = params.copy(page = 1),
        isSwitchedBook = bookManagerService.currentBookId == bookId
    )
    loading.value = showLoading
    errorText.value = ""
    scope.launch {
        try {
            // The target book must be the current one before its stock list can be requested.
            val isSelected = if (bookManagerService.currentBookId == bookId) {
                true
            } else {
                // The selection counts only if selectBook succeeds and the current book id then
                // matches the target.
                bookManagerService.selectBook(bookId) && bookManagerService.currentBookId == bookId
            }
            if (isSelected) {
                // Pushed again once the book is current. This covers the case where
                // applyStockParams skipped the service because another book was active.
                bookStockBillService.editStockParams { saved -> saved.applyFrom(nextParams) }
                val result = withContext(Dispatchers.IO) {
                    loadStockBillResult()
                }
                stockCondition.value = result.condition
                // The fetched list is re-sorted locally by the chosen sort key.
                listData.value = result.list.applyLocalSort(nextParams.positive)
            } else {
                errorText.value = "账本切换失败，请重新选择"
                listData.value = emptyList()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled load ends quietly instead of showing the
            // load-failure message.
            throw error
        } catch (error: Exception) {
            logger.error("[WholesalePublishBillsPage] load stock list error", error.message)
            errorText.value = "车辆加载失败，请稍后重试"
            listData.value = emptyList()
        } finally {
            // Runs on success, failure and cancellation, so the loading indicator is always
            // cleared.
            loading.value = false
        }
    }
}

private fun reloadWithParams(
    bookId: Long,
    scope: CoroutineScope,
    stockParams: MutableState<StockFilterParams>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    params: StockFilterParams
) {
    loadFirstPage(
        bookId = bookId,
        scope = scope,
        stockParams = stockParams,
        loading = loading,
        errorText = errorText,
        searchText = searchText,
        listData = listData,
        stockCondition = stockCondition,
        params = params,
        showLoading = true
    )
}

private fun applyPersonSelection(
    stockParams: MutableState<StockFilterParams>,
    bookId: Long,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    value: Any
) {
    // Any new selection also clears the search text. The reload happens only when the resulting
    // params differ from the current ones.
    val nextStockParams = stockParams.value.copy(
        personnels = value.toPersonFilterRefs(),
        search = ""
    )
    if (nextStockParams != stockParams.value) {
        reloadWithParams(bookId, scope, stockParams, loading, errorText, searchText, listData, stockCondition, nextStockParams)
    }
}

private fun applySortSelection(
    stockParams: MutableState<StockFilterParams>,
    bookId: Long,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    value: Any
) {
    val positive = asString(value)
    // A blank sort value is ignored and the current sort stays.
    if (positive.isNotBlank()) {
        val nextStockParams = stockParams.value.copy(
            positive = positive,
            search = ""
        )
        if (nextStockParams != stockParams.value) {
            reloadWithParams(bookId, scope, stockParams, loading, errorText, searchText, listData, stockCondition, nextStockParams)
        }
    }
}

private fun applyFilterSelection(
    stockParams: MutableState<StockFilterParams>,
    bookId: Long,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    value: Any
) {
    // A value that is not a map is treated as an empty map.
    val result = asMap(value) ?: emptyMap()
    val nextStockParams = stockParams.value.copy(
        funds = result["carports"].asStringList(),
        getcarChannel = result["getcarChannels"].asStringList(),
        mortgageMode = result["filters"].asStringList(),
        statusFilters = result["carLabels"].asStringList(),
        search = ""
    )
    if (nextStockParams != stockParams.value) {
        reloadWithParams(bookId, scope, stockParams, loading, errorText, searchText, listData, stockCondition, nextStockParams)
    }
}

private fun applyBrandSelection(
    stockParams: MutableState<StockFilterParams>,
    bookId: Long,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    value: Any
) {
    // A value that is not a map falls back to a default BrandFilterInfo. The brand text is always
    // rebuilt from the same info object, so the two fields stay consistent.
    val newBrandInfo = asMap(value)?.toBrandFilterInfo() ?: BrandFilterInfo()
    val nextStockParams = stockParams.value.copy(
        brandInfo = newBrandInfo,
        brand = newBrandInfo.toBrandText(),
        search = ""
    )
    if (nextStockParams != stockParams.value) {
        reloadWithParams(bookId, scope, stockParams, loading, errorText, searchText, listData, stockCondition, nextStockParams)
    }
}

private fun openEditCar(
    navigate: (String, Map<String, Any>) -> Unit,
    pageId: String,
    listState: LazyListState,
    stockParamsState: MutableState<StockFilterParams>,
    stockConditionState: MutableState<StockCondition>,
    listDataState: MutableState<List<Bill>>,
    searchState: MutableState<String>,
    bill: Bill
) {
    // Going through navigateChild saves the list position and filters before the edit page opens.
    navigateChild(
        navigate = navigate,
        pageId = pageId,
        listState = listState,
        stockParamsState = stockParamsState,
        stockConditionState = stockConditionState,
        listDataState = listDataState,
        searchState = searchState,
        url = "pages/book/car/create/create",
        params = mapOf(
            "title" to "修改车辆",
            "billId" to bill.billId,
            "goHome" to false,
            "isWholesale" to true
        )
    )
}
