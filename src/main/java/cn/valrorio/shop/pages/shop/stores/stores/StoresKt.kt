package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShopCarQueryParams

private val storesLogger = Logger("ShopStoresPage")

fun noOpAction() { }

fun ignoreStoreEvent(type: String, data: Map<String, Any?>) { }

fun previewShakeKey(car: ShopCar): Any = car.storePreviewShakeKey()

private fun shop(shopState: MutableState<Shop>): Shop = shopState.value

// Restores the last selected preview tab for this store from the cache.
fun previewTabState(cacheKey: String): MutableIntState =
    mutableIntStateOf(StorePreviewTabCache.get(cacheKey))

private fun previewTab(previewTabState: MutableIntState): Int = previewTabState.intValue

private fun soldCount(soldCountState: MutableIntState): Int = soldCountState.intValue

private fun totalCount(totalCountState: MutableIntState): Int = totalCountState.intValue

private fun carList(carsState: MutableState<List<ShopCar>>): List<ShopCar> = carsState.value

private fun storeCondition(conditionState: MutableState<StoreCondition>): StoreCondition =
    conditionState.value

private fun searchText(searchTextState: MutableState<String>): String = searchTextState.value

private fun queryParams(queryParamsState: MutableState<ShopCarQueryParams>): ShopCarQueryParams =
    queryParamsState.value

private fun refreshing(refreshingState: MutableState<Boolean>): Boolean = refreshingState.value

private fun setRefreshing(refreshingState: MutableState<Boolean>, value: Boolean) {
    refreshingState.value = value
}

private fun loadingMore(loadingMoreState: MutableState<Boolean>): Boolean = loadingMoreState.value

private fun setLoadingMore(loadingMoreState: MutableState<Boolean>, value: Boolean) {
    loadingMoreState.value = value
}

private fun emptyVisible(emptyVisibleState: MutableState<Boolean>): Boolean = emptyVisibleState.value

private fun setEmptyVisible(emptyVisibleState: MutableState<Boolean>, value: Boolean) {
    emptyVisibleState.value = value
}

private fun page(pageState: MutableIntState): Int = pageState.intValue

private fun selectedIndex(selectedIndexState: MutableIntState): Int = selectedIndexState.intValue

private fun visibleCount(visibleCountState: MutableIntState): Int = visibleCountState.intValue

private fun appliedQueryParams(
    appliedQueryParamsState: MutableState<ShopCarQueryParams>,
): ShopCarQueryParams = appliedQueryParamsState.value

private fun lastQueryKey(lastQueryKeyState: MutableState<String>): String = lastQueryKeyState.value

fun askSellState(askSellState: MutableState<AskSellState>): AskSellState = askSellState.value

private fun sticky(stickyState: MutableState<Boolean>): Boolean = stickyState.value

private fun setSticky(stickyState: MutableState<Boolean>, value: Boolean) {
    stickyState.value = value
}

private fun askSellVisible(askSellVisibleState: MutableState<Boolean>): Boolean = askSellVisibleState.value

private fun setAskSellVisible(askSellVisibleState: MutableState<Boolean>, value: Boolean) {
    askSellVisibleState.value = value
}

private fun askSellSubmitting(askSellSubmittingState: MutableState<Boolean>): Boolean =
    askSellSubmittingState.value

private fun setAskSellSubmitting(askSellSubmittingState: MutableState<Boolean>, value: Boolean) {
    askSellSubmittingState.value = value
}

private fun selectedTab(selectedTabState: MutableState<String>): String = selectedTabState.value

private fun shareVisible(shareVisibleState: MutableState<Boolean>): Boolean = shareVisibleState.value

private fun setShareVisible(shareVisibleState: MutableState<Boolean>, value: Boolean) {
    shareVisibleState.value = value
}

private fun previewKey(previewKeyState: MutableState<String>): String = previewKeyState.value

private fun lastLoadedAt(lastLoadedAtState: MutableLongState): Long = lastLoadedAtState.longValue

private fun lastRefreshKey(lastRefreshKeyState: MutableState<String>): String = lastRefreshKeyState.value

private fun lastRefreshAt(lastRefreshAtState: MutableLongState): Long = lastRefreshAtState.longValue

fun isHeaderCollapsed(
    scrollState: ScrollState,
    listState: LazyListState,
): Boolean {
    // Collapsed as soon as the outer scroll moves at all, the list is past its first item, or the
    // first item is scrolled more than 140 px.
    return scrollState.value > 0 ||
        listState.firstVisibleItemIndex > 0 ||
        listState.firstVisibleItemScrollOffset > 140
}

private fun selectPreviewTab(cacheKey: String, previewTabState: MutableIntState, index: Int) {
    // Negative indexes are clamped to 0, and the clamped value is what gets cached.
    setPreviewTab(previewTabState, index.coerceAtLeast(0))
    StorePreviewTabCache.set(cacheKey, previewTab(previewTabState))
}

private fun updateAskSellState(
    cacheKey: String,
    askSellState: MutableState<AskSellState>,
    value: AskSellState,
) {
    // State is set before the cache, so both hold the same value.
    setAskSellState(askSellState, value)
    StorePreviewAskSellCache.set(cacheKey, value)
}

suspend fun reloadShopInfo(
    storeId: Long,
    initialMap: Map<String, Any?>,
    isAgent: Boolean,
    userId: Long,
): Shop? {
    // Every early exit and failure falls back to the shop passed in initialMap, which may itself
    // be null.
    if (storeId <= 0L) return initialMap["shop"].asShopOrNull()
    // An agent with a positive userId queries as that user; otherwise the runtime user is used.
    val runtimeUserId = if (isAgent && userId > 0L) userId else userService.getRuntimeUserId()
    if (runtimeUserId <= 0L) return initialMap["shop"].asShopOrNull()
    return runCatching {
        val response = httpManager.post(
            "stores/get/info",
            mapOf(
                "storeId" to storeId,
                "userId" to runtimeUserId,
            ),
        )
        // A 200 response whose data does not convert to a Shop also gives null here and so takes
        // the initialMap fallback.
        if (response.responseCode() == 200) response["data"].asShopOrNull() else null
    }.onFailure {
        storesLogger.warn("load shop error", it.message)
    }.getOrNull() ?: initialMap["shop"].asShopOrNull()
}

private suspend fun loadSoldCount(
    cacheKey: String,
    soldCountState: MutableIntState,
    shop: Shop,
) {
    // No request is made for a store id of zero or below; on failure or a non-200 code the sold
    // count keeps its previous value.
    if (shop.storeId <= 0) return
    runCatching {
        val response = httpManager.post(
            "stores/get/soldCount",
            mapOf(
                "userId" to userService.getRuntimeUserId(),
                "storeId" to shop.storeId,
            ),
        )
        if (response.responseCode() == 200) {
            setSoldCount(soldCountState, asInt(response["data"]))
            // The cached entry is copied so only soldCount changes and the other cached fields are
            // kept.
            val cached = StorePreviewDataCache.get(cacheKey)
            StorePreviewDataCache.set(
                cacheKey,
                cached.copy(soldCount = soldCount(soldCountState)),
            )
        }
    }.onFailure {
        storesLogger.warn("load sold count error", it.message)
    }
}

private suspend fun fetchCarsPage(
    isAgent: Boolean,
    shop: Shop,
    page: Int,
    params: ShopCarQueryParams,
): StoreBillsResult? {
    // The shop owner's id is preferred; the runtime user id is the fallback and is narrowed to
    // Int.
    val ownerId = shop.uinfo.userId.takeIf { it > 0 } ?: userService.getRuntimeUserId().toInt()
    // Missing ids return an empty list-view result rather than null, so this case is never
    // reported like a failed request.
    if (ownerId <= 0 || shop.storeId <= 0) {
        return StoreBillsResult(
            condition = StoreCondition(listView = true),
        )
    }
    val normalizedParams = params.normalizeStoreFilterDefaults()
    // Whitespace-only search text counts as no search and uses the plain listing endpoint.
    val hasSearchText = normalizedParams.search.trim().isNotEmpty()
    // Agents get the citywide variants; search and listing each have their own endpoint.
    val method = when {
        isAgent && hasSearchText -> "stores/search/bills/citywide?"
        isAgent -> "stores/get/bills/citywide?"
        hasSearchText -> "stores/search/bills?"
        else -> "stores/get/bills?"
    }
    val body = normalizedParams.toStoreRequestBody(ownerId, shop.storeId, page)
    // Null means the request threw or returned a non-200 code.
    return runCatching {
        val response = httpManager.post(method, body)
        if (response.responseCode() == 200) {
            response["data"].toStoreBillsResult(page)
        } else {
            null
        }
    }.onFailure {
        storesLogger.warn("load cars error", it.message)
    }.getOrNull()
}

private fun applySmoothPageState(
    dataSource: SmoothPagedListDataSource<ShopCar>,
    cacheKey: String,
    conditionState: MutableState<StoreCondition>,
    carsState: MutableState<List<ShopCar>>,
    pageState: MutableIntState,
    totalCountState: MutableIntState,
    soldCountState: MutableIntState,
    result: StoreBillsResult,
) {
    setCondition(conditionState, result.condition)
    setCars(carsState, dataSource.contiguousLoadedItems())
    // Page never drops below 1, even before any page has loaded.
    setPage(pageState, dataSource.highestContiguousLoadedPage().coerceAtLeast(1))
    // Picks the first positive total, e.g. totals 0, stockCount 37 gives 37; the data source count
    // is used only when both are zero or less.
    setTotalCount(
        totalCountState,
        result.condition.totals.takeIf { it > 0 }
            ?: result.stockCount.takeIf { it > 0 }
            ?: dataSource.totalCount(),
    )
    // The cache is written from the state values just set, so it matches what the page shows and
    // is marked loaded.
    StorePreviewDataCache.set(
        cacheKey,
        StorePreviewData(
            cars = carList(carsState),
            condition = storeCondition(conditionState),
            page = page(pageState),
            totalCount = totalCount(totalCountState),
            soldCount = soldCount(soldCountState),
            loaded = true,
        ),
    )
}
