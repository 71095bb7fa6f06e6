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
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.stores.stores.components.business.ShopStoresComponentsBusinessPage
import cn.valrorio.shop.pages.shop.stores.stores.components.market.ShopStoresComponentsMarketPage
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopLocationInfo
import cn.valrorio.common.models.ShopLocationPoint
import cn.valrorio.common.models.ShopOwner
import cn.valrorio.common.models.ShopUinfo
import org.json.JSONArray
import cn.valrorio.common.models.asInt
import cn.valrorio.shop.services.ShopCarBrandSelection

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
        val response = httpManager.post<Map<String, Any?>>(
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
        val response = httpManager.post<Map<String, Any?>>(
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

internal suspend fun fetchCarsPage(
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
        val response = httpManager.post<Map<String, Any?>>(method, body)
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

private fun refreshCarsByPull(
    source: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    shop: MutableState<Shop?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    requestVersion: MutableIntState,
    queryParams: MutableState<ShopCarQueryParams>,
    widecity: Boolean,
    cacheKey: String,
    condition: MutableState<StoreCondition>,
    cars: MutableState<List<ShopCar>>,
    currentPage: MutableIntState,
    totalCount: MutableIntState,
    totalCurrentCount: MutableIntState,
    pendingReload: MutableState<ShopCarQueryParams?>,
    selectedNav: MutableState<String>,
    listState: LazyListState,
    stockScrollState: ScrollState,
    listTopSignal: MutableIntState,
) {
    val selectedShop = shop.value ?: return
    // A pull is dropped when there is no positive store id or a load or refresh is already
    // running.
    if (selectedShop.storeId <= 0 || loading.value || refreshing.value) {
        return
    }
    // Every refresh takes the next version number, so requestId still identifies this refresh
    // after a later request has bumped requestVersion.
    val requestId = requestVersion.intValue + 1
    requestVersion.intValue = requestId
    source.beginFirstPage()
    // Set before launching, so a second pull arriving before the coroutine starts returns at the
    // check above.
    refreshing.value = true
    scope.launch {
        try {
            loadFirstCarsPage(
                source = source,
                widecity = widecity,
                requestVersion = requestVersion,
                cacheKey = cacheKey,
                condition = condition,
                cars = cars,
                currentPage = currentPage,
                totalCount = totalCount,
                totalCurrentCount = totalCurrentCount,
                shop = selectedShop,
                queryParams = queryParams.value,
                requestId = requestId
            )
        } finally {
            // A reload requested while refreshing runs once the refresh has ended.
            refreshing.value = false
            val pendingParams = pendingReload.value
            if (pendingParams != null) {
                // Cleared before reloadCars runs, so a queued reload is replayed only once.
                pendingReload.value = null
                reloadCars(
                    cacheKey = cacheKey,
                    source = source,
                    scope = scope,
                    queryParams = queryParams,
                    selectedNav = selectedNav,
                    shop = shop,
                    pendingReload = pendingReload,
                    loading = loading,
                    refreshing = refreshing,
                    requestVersion = requestVersion,
                    listState = listState,
                    stockScrollState = stockScrollState,
                    widecity = widecity,
                    condition = condition,
                    cars = cars,
                    currentPage = currentPage,
                    totalCount = totalCount,
                    totalCurrentCount = totalCurrentCount,
                    listTopSignal = listTopSignal,
                    params = pendingParams,
                    preserveCache = true
                )
            }
        }
    }
}

internal fun saveScrollPosition(
    key: String,
    scrollState: ScrollState,
    listState: LazyListState
) {
    StorePreviewScrollCache.set(
        key = key,
        stockScroll = scrollState.value,
        firstVisibleItemIndex = listState.firstVisibleItemIndex,
        firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
    )
}

private fun clearNavigationPress(
    activePressId: MutableLongState,
    selectedNav: MutableState<String>,
    pressId: Long
) {
    // Only the press that set activePressId may clear it, so a late callback from an older press
    // changes nothing.
    if (activePressId.longValue != pressId) {
        return
    }
    selectedNav.value = ""
    activePressId.longValue = 0L
}

private fun openCarDetails(
    pressId: Long,
    routePressId: Int,
    widecity: Boolean,
    cacheKey: String,
    scope: CoroutineScope,
    activePressId: MutableLongState,
    shop: MutableState<Shop?>,
    stockScrollState: ScrollState,
    listState: LazyListState,
    shakeBillId: MutableState<String>,
    highlightNav: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    car: ShopCar
) {
    // A nonzero activePressId means a detail transition is already pending, so further presses are
    // ignored until it is cleared.
    if (activePressId.longValue != 0L) {
        return
    }
    // The truncated pressId is used as the store id only when the selected shop has no positive
    // storeId.
    val fallbackStoreId = pressId.toInt()
    val selectedShop = shop.value
    val routeStoreId = selectedShop?.storeId?.takeIf { it > 0 } ?: fallbackStoreId
    val routeCar = car.applyFuzzyPrice(routePressId)
    val routeName: String
    val routeParams: Map<String, Any?>
    if (widecity) {
        val routeSbId = routeCar.citywideDetailId()
        // Citywide details need only a positive detail id; store details also need a positive
        // store id.
        if (routeSbId <= 0) {
            Uni.showToast("车辆信息错误")
            return
        }
        routeName = "pages/discover/citywide/details/details"
        routeParams = mapOf(
            "id" to routeSbId,
            "car" to routeCar.toRouteMap(),
            "showShop" to false
        )
    } else {
        val routeSbId = routeCar.citywideDetailId()
        if (routeStoreId <= 0 || routeSbId <= 0) {
            Uni.showToast("车辆信息错误")
            return
        }
        routeName = "pages/shop/stores/details/details"
        routeParams = mapOf(
            "shop" to selectedShop.toDetailsRouteMap(routeStoreId),
            "bill" to routeCar.toRouteMap(routeStoreId),
            "storeId" to routeStoreId,
            "sbId" to routeSbId
        )
    }
    // The scroll position is saved under cacheKey before leaving, so the list can be restored on
    // return.
    saveScrollPosition(cacheKey, stockScrollState, listState)
    val footprintBillId = car.storePreviewShakeKey()
    // This id is checked again after the frames; clearNavigationPress resetting activePressId to 0
    // cancels the navigation.
    val transitionRequestId = System.nanoTime()
    shakeBillId.value = footprintBillId
    highlightNav.value = footprintBillId
    activePressId.longValue = transitionRequestId
    StorePreviewShakeCache.set(cacheKey, shakeBillId.value)
    scope.launch {
        // Let two frames pass, then navigate only if this press is still the active one.
        withFrameNanos { }
        withFrameNanos { }
        if (activePressId.longValue != transitionRequestId) {
            return@launch
        }
        onNavigate(
            routeName,
            routeParams + mapOf("__routeTransitionRequestId" to transitionRequestId)
        )
    }
}

private fun submitAskSell(
    scope: CoroutineScope,
    shop: MutableState<Shop?>,
    askSellState: MutableState<AskSellState?>,
    cacheKey: String
) {
    val selectedShop = shop.value ?: return
    val validationMessage = validateAskSell(askSellState.value)
    // A blank message means the form passed validation.
    if (validationMessage.isNotBlank()) {
        Uni.showToast(validationMessage)
        return
    }
    scope.launch {
        // The submission runs on the IO dispatcher; the toast and state update resume in the
        // caller's scope.
        val success = withContext(Dispatchers.IO) {
            submitAskSellSuccess(selectedShop, askSellState.value)
        }
        if (success) {
            Uni.showToast("咨询成功")
            // The form is reset to the shop defaults only on success; after a failure the entered
            // values stay.
            updateAskSellState(cacheKey, askSellState, defaultAskSellState(selectedShop))
        } else {
            Uni.showToast("提交失败")
        }
    }
}

// Scrollable page body: the shop header, then a full-height panel with the tab strip
// and the content of the selected tab (stock, market, ask-sell or business).
@Composable
internal fun BoxWithConstraintsScope.ShopStoresPageBody(
    pageScrollState: ScrollState,
    shopState: MutableState<Shop?>,
    headerCountState: MutableIntState,
    otherCountState: MutableIntState,
    toastState: MutableState<String>,
    sortState: MutableState<Boolean>,
    tabState: MutableIntState,
    shopId: String,
    dataSource: SmoothPagedListDataSource<ShopCar>,
    selectedIndexState: MutableIntState,
    isOwner: Boolean,
    modules: List<String>,
    listState: LazyListState,
    contentScrollState: ScrollState,
    refreshingState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    pageState: MutableIntState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickState: MutableLongState,
    clickInterval: Long,
    itemType: Int,
    titleState: MutableState<String>,
    subtitleState: MutableState<String>,
    onBack: () -> Unit,
    askSellState: MutableState<AskSellState>,
    datePickerController: DatePickerController,
    loadingState: MutableState<Boolean>,
    conditionState: MutableState<StoreCondition>,
    filterVisibleState: MutableState<Boolean>,
    countState: MutableIntState,
    keywordState: MutableState<String>,
    searchingState: MutableState<Boolean>,
    showTitleState: State<Boolean>,
    pendingSearchState: MutableState<Boolean>,
    shareState: MutableState<Boolean>,
    updateTimeState: MutableLongState,
    colorPickerController: ColorPickerController,
) {
    // Read the viewport height here, while still in the constraints scope. Inside the vertically
    // scrolling Column the height is unbounded, so the panel below needs this fixed value.
    val pageHeight = maxHeight
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(pageScrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Gap above the shop header at the top of the scrolling page.
        Spacer(modifier = Modifier.height(20.dp))
        // These handlers are keyed on the shopState holder, not on its value. They are built once
        // per holder and read shopState.value when invoked, so a shop reload does not rebuild
        // them.
        ShopHeader(
            shopState.value,
            headerCountState.intValue,
            otherCountState.intValue,
            remember(shopState) { pickShopChange(shopState, toastState) },
            remember(shopState) { pickSortChange(shopState, sortState, toastState) },
            remember(shopState) { pickShopShare(shopState) },
            remember(shopState) { pickShopCall(shopState) },
        )
        // The panel is exactly one viewport tall. Scrolling the page moves the header out of view,
        // and then the tabs and content fill the screen. A fixed height is also what lets the Box
        // below use weight.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(pageHeight)
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null shop is passed as false, so the tab strip uses its non-market layout until
            // the shop has loaded.
            StoreTabs(
                shopState.value?.market == true,
                tabState.intValue,
                remember(tabState, shopId) { pickTabChange(shopId, tabState) },
            )
            // Takes whatever height is left under the tabs inside the viewport-tall panel.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Tab 0 is the stock list whatever kind of shop this is.
                if (tabState.intValue == 0) {
                    StockContent(
                        dataSource,
                        remember(shopState, selectedIndexState, isOwner) {
                            pickStockSelect(shopState, loadingState, selectedIndexState, isOwner)
                        },
                        remember(dataSource, shopId) {
                            // Keyed only on dataSource and shopId. The condition, filter and count
                            // holders passed here are bound to the instances present when it was
                            // built.
                            pickStockLoad(
                                dataSource, shopId, conditionState, filterVisibleState, countState,
                                headerCountState, otherCountState,
                            )
                        },
                        conditionState.value,
                        keywordState.value,
                        modules,
                        searchingState.value,
                        showTitleState.value,
                        listState,
                        pageScrollState,
                        contentScrollState,
                        remember { pickKeywordChange(keywordState) },
                        remember(
                            shopId, shopState, refreshingState, selectedIndexState, dataSource,
                            coroutineScope, isOwner, listState, pageScrollState, pageState,
                        ) {
                            // The remember keys list only some of the arguments. Holders left out,
                            // such as loadingState, keywordState and conditionState, stay bound to
                            // the instance from the first composition until one of the listed keys
                            // changes.
                            pickSearch(
                                loadingState, keywordState, shopId, dataSource, coroutineScope, shopState,
                                refreshingState, searchingState, pendingSearchState, selectedIndexState,
                                listState, pageScrollState, isOwner, conditionState, filterVisibleState,
                                countState, headerCountState, otherCountState, pageState,
                            )
                        },
                        remember(
                            shopId, shopState, refreshingState, selectedIndexState, dataSource,
                            coroutineScope, isOwner, listState, pageScrollState, pageState,
                        ) {
                            // Keyed the same way as the search handler above, so both are rebuilt
                            // together.
                            pickReset(
                                shopId, dataSource, coroutineScope, loadingState, keywordState, shopState,
                                refreshingState, searchingState, pendingSearchState, selectedIndexState,
                                listState, pageScrollState, isOwner, conditionState, filterVisibleState,
                                countState, headerCountState, otherCountState, pageState,
                            )
                        },
                        remember(
                            modules, shopId, shopState, refreshingState, selectedIndexState, dataSource,
                            coroutineScope, isOwner, listState, pageScrollState, pageState,
                        ) {
                            // modules is an extra key here because the filter handler receives the
                            // module list itself rather than a state holder.
                            pickFilterChange(
                                modules, loadingState, shopId, dataSource, coroutineScope, keywordState,
                                shopState, refreshingState, searchingState, pendingSearchState,
                                selectedIndexState, listState, pageScrollState, isOwner, conditionState,
                                filterVisibleState, countState, headerCountState, otherCountState, pageState,
                            )
                        },
                        remember(shopState, coroutineScope, onNavigate) {
                            pickShare(
                                coroutineScope, shareState, shopState, loadingState, countState, onNavigate,
                                filterVisibleState,
                            )
                        },
                        remember(onNavigate) { pickConditionClick(onNavigate, conditionState, loadingState) },
                        remember(onNavigate) {
                            pickBrandClick(onNavigate, conditionState, loadingState, filterVisibleState)
                        },
                        remember(shopState, onNavigate) { pickShopClick(onNavigate, shopState, loadingState) },
                        remember(onNavigate) {
                            pickSeriesClick(onNavigate, conditionState, loadingState, filterVisibleState)
                        },
                        remember(
                            lastClickState, shopState, clickInterval, itemType, isOwner, shopId,
                            pageScrollState, listState, titleState, subtitleState, coroutineScope, onNavigate,
                        ) {
                            // Rebuilt when clickInterval or itemType change, since those plain
                            // values are captured directly and not read from state.
                            pickCarChange(
                                clickInterval, itemType, isOwner, shopId, coroutineScope, lastClickState,
                                shopState, pageScrollState, listState, titleState, subtitleState, onNavigate,
                            )
                        },
                        itemType,
                        titleState.value,
                        subtitleState.value,
                        updateTimeState.longValue,
                        remember(titleState, shopId) { pickTitleChange(shopId, titleState) },
                    )
                } else {
                    // The market flag is checked before the tab index. For a market shop, every
                    // tab other than 0 shows the market page, so tab 1 means ask-sell only for
                    // non-market shops. A null shop counts as non-market.
                    if (shopState.value?.market == true) {
                        // A new map is built on each recomposition. The "shop" entry may be null
                        // while the shop has not loaded.
                        ShopStoresComponentsMarketPage(
                            mapOf("shop" to shopState.value),
                            pageScrollState,
                            onBack,
                            onNavigate,
                        )
                    } else if (tabState.intValue == 1) {
                        AskSellContent(
                            askSellState.value,
                            pageScrollState,
                            remember(askSellState, shopId) { pickAskChange(shopId, askSellState) },
                            remember { pickMessage(toastState) },
                            remember(tabState, shopId, onNavigate, askSellState) {
                                pickAskNavigate(
                                    onNavigate, shopId, tabState, askSellState, loadingState,
                                    filterVisibleState,
                                )
                            },
                            remember(datePickerController, askSellState, shopId) {
                                // colorPickerController-style dependencies are not keys for these
                                // callbacks, so a replaced controller takes effect only after a
                                // listed key changes.
                                pickDate(datePickerController, askSellState, shopId)
                            },
                            remember(askSellState) { pickColor(colorPickerController, askSellState) },
                            remember(tabState, shopId, onNavigate, askSellState, shopState) {
                                // Submit and dismiss share the same keys, so they are always
                                // rebuilt together.
                                pickSubmit(askSellState, shopState, onNavigate, shopId, tabState)
                            },
                            remember(tabState, shopId, onNavigate, askSellState, shopState) {
                                pickDismiss(askSellState, shopState, onNavigate, shopId, tabState)
                            },
                            remember(askSellState, shopState, coroutineScope, shopId) {
                                pickAskSave(askSellState, coroutineScope, shopState, shopId)
                            },
                        )
                    } else {
                        // Reached only for a non-market shop on a tab other than 0 and 1.
                        ShopStoresComponentsBusinessPage(
                            mapOf("shop" to shopState.value),
                            pageScrollState,
                            onBack,
                            onNavigate,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A blank or missing portrait leaves the current input untouched rather than clearing it.
 */
internal fun copyStorePortrait(shopState: MutableState<Shop>, portraitState: MutableState<String>) {
    val text = shopState.value?.storePortrait.orEmpty()
    if (text.isNotBlank()) setInputText(portraitState, text)
}

/**
 * A blank WeChat value opens the phone dialog instead, so the user still has a way to reach the
 * shop; otherwise the value is filled into wxTextState.
 */
internal fun checkWxContact(shopState: MutableState<Shop>, phoneDialogState: MutableState<Boolean>, wxTextState: MutableState<String>) {
    val wx = shopState.value.wxText()
    if (wx.isBlank()) setPhoneDialogVisible(phoneDialogState, true) else setInputText(wxTextState, wx)
}

internal fun callPhoneContact(shopState: MutableState<Shop>) {
    val phone = shopState.value.phoneText()
    // A blank number shows a toast instead of starting a call with an empty number.
    if (phone.isBlank()) Uni.showToast("暂无联系电话") else Uni.makePhoneCall(phone)
}

internal fun callMarketPhone(shopState: MutableState<Shop>) {
    // Uses the market phone, not phoneText(); a missing shop or value reads as empty and shows the
    // toast.
    val phone = shopState.value?.marketPhone.orEmpty()
    if (phone.isBlank()) Uni.showToast("暂无联系电话") else Uni.makePhoneCall(phone)
}

internal fun selectPreviewTabAction(cacheKey: String, tabState: MutableIntState, index: Int) = selectPreviewTab(cacheKey, tabState, index)

internal fun setSearchTextFromInput(searchState: MutableState<String>, text: String) = setSearchText(searchState, text)

/**
 * The trimmed text goes only into a copy of the current query, so searchState keeps whatever the
 * user typed and queryState is not changed here before reloadCars runs.
 */
internal fun reloadWithTrimmedSearch(
    queryState: MutableState<ShopCarQueryParams>,
    searchState: MutableState<String>,
    cacheKey: String,
    source: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    carsState: MutableState<List<ShopCar>>,
    loadingState: MutableState<Boolean>,
    refreshState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    pageState: MutableIntState,
    listState: LazyListState,
    scrollState: ScrollState,
    keepScroll: Boolean,
    moreState: MutableState<Boolean>,
    noMoreState: MutableState<Boolean>,
    pageTotalState: MutableIntState,
    pageNumState: MutableIntState,
    lastPageState: MutableIntState,
    resetQueryState: MutableIntState
) {
    // Reload with the trimmed search text as the query key
    reloadCars(
        cacheKey,
        source,
        scope,
        queryState,
        searchState,
        carsState,
        loadingState,
        refreshState,
        emptyState,
        pageState,
        listState,
        scrollState,
        keepScroll,
        moreState,
        noMoreState,
        pageTotalState,
        pageNumState,
        lastPageState,
        resetQueryState,
        queryState.value.copy(key = searchTextValue(searchState).trim())
    )
}

internal fun resetQueryAndReloadAction(
    cacheKey: String,
    source: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    queryState: MutableState<ShopCarQueryParams>,
    searchState: MutableState<String>,
    carsState: MutableState<List<ShopCar>>,
    loadingState: MutableState<Boolean>,
    refreshState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    pageState: MutableIntState,
    listState: LazyListState,
    scrollState: ScrollState,
    keepScroll: Boolean,
    moreState: MutableState<Boolean>,
    noMoreState: MutableState<Boolean>,
    pageTotalState: MutableIntState,
    pageNumState: MutableIntState,
    lastPageState: MutableIntState,
    resetQueryState: MutableIntState
) = resetQueryAndReload(cacheKey, source, scope, queryState, searchState, carsState, loadingState, refreshState, emptyState, pageState, listState, scrollState, keepScroll, moreState, noMoreState, pageTotalState, pageNumState, lastPageState, resetQueryState)

internal fun removeSelectedItemAction(
    selectedCars: List<ShopCar>,
    queryState: MutableState<ShopCarQueryParams>,
    cacheKey: String,
    source: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    searchState: MutableState<String>,
    carsState: MutableState<List<ShopCar>>,
    loadingState: MutableState<Boolean>,
    refreshState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    pageState: MutableIntState,
    listState: LazyListState,
    scrollState: ScrollState,
    keepScroll: Boolean,
    moreState: MutableState<Boolean>,
    noMoreState: MutableState<Boolean>,
    pageTotalState: MutableIntState,
    pageNumState: MutableIntState,
    lastPageState: MutableIntState,
    resetQueryState: MutableIntState,
    selectedIndex: Int
) = removeSelectedItem(selectedCars, queryState, cacheKey, source, scope, searchState, carsState, loadingState, refreshState, emptyState, pageState, listState, scrollState, keepScroll, moreState, noMoreState, pageTotalState, pageNumState, lastPageState, resetQueryState, selectedIndex)

internal fun openBrandPickerAction(
    scope: CoroutineScope,
    storeState: MutableState<StoreCondition>,
    queryState: MutableState<ShopCarQueryParams>,
    brandState: MutableState<String>,
    selectionState: MutableIntState,
    navigate: (String, Map<String, Any>) -> Unit,
    pageState: MutableState<ShopCarBrandSelection>
) = openBrandPicker(scope, storeState, queryState, brandState, selectionState, navigate, pageState)

internal fun openCarportSelector(navigate: (String, Map<String, Any>) -> Unit, storeState: MutableState<StoreCondition>, queryState: MutableState<ShopCarQueryParams>) {
    Uni.hideKeyboard()
    // If this list is empty, no selector opens, although the keyboard has already been hidden.
    val list = storeState.value.carport.withAllOption()
    // The event name tells the receiving handler that the pick is for the carport field.
    if (list.isNotEmpty()) navigate("pages/book/common/search_selector/search_selector", mapOf("title" to "选择车辆", "list" to list, "value" to queryState.value.carport, "event" to "stores.carport"))
}

internal fun openStoreFilter(navigate: (String, Map<String, Any>) -> Unit, storeState: MutableState<StoreCondition>, queryState: MutableState<ShopCarQueryParams>, carsState: MutableState<List<ShopCar>>) {
    Uni.hideKeyboard()
    // Differs from openFilterWithoutFocus only by the "focus" entry; both send the "stores.filter"
    // event, so results come back through the same handler.
    navigate("pages/book/common/filter/filter", mapOf("event" to "stores.filter", "type" to "店铺", "condition" to storeState.value.toRouteMap(), "param" to queryState.value.toRouteMap(), "focus" to "价格", "carType" to storeCarType(queryState, carsState)))
}

internal fun openSortSelector(navigate: (String, Map<String, Any>) -> Unit, shopState: MutableState<Shop>, queryState: MutableState<ShopCarQueryParams>) {
    Uni.hideKeyboard()
    // Only these two exact role strings count as admin; a missing shop or any other role gives
    // false, so setSort is false.
    val admin = shopState.value?.storeRole == "管理员" || shopState.value?.storeRole == "管理者"
    navigate("pages/common/sort/sort", mapOf("event" to "stores.sort", "cur" to queryState.value.sort, "setSort" to admin))
}

internal fun openFilterWithoutFocus(navigate: (String, Map<String, Any>) -> Unit, storeState: MutableState<StoreCondition>, queryState: MutableState<ShopCarQueryParams>, carsState: MutableState<List<ShopCar>>) {
    Uni.hideKeyboard()
    // Same route and payload as openStoreFilter, without "focus".
    navigate("pages/book/common/filter/filter", mapOf("event" to "stores.filter", "type" to "店铺", "condition" to storeState.value.toRouteMap(), "param" to queryState.value.toRouteMap(), "carType" to storeCarType(queryState, carsState)))
}

internal fun openCarDetailsAction(
    carId: Long,
    index: Int,
    isPark: Boolean,
    cacheKey: String,
    scope: CoroutineScope,
    pendingCarIdState: MutableLongState,
    previewVisibleState: MutableState<Boolean>,
    previewScrollState: ScrollState,
    shopListState: LazyListState,
    loadingState: MutableState<Boolean>,
    detailPending: MutableState<Boolean>,
    navigate: (String, Map<String, Any>) -> Unit,
    car: ShopCar
) = openCarDetails(carId, index, isPark, cacheKey, scope, pendingCarIdState, previewVisibleState, previewScrollState, shopListState, loadingState, detailPending, navigate, car)

/**
 * Clearing both the shown text and the cache entry for this key means a later read from
 * StorePreviewShakeCache also gets an empty value.
 */
internal fun clearPreviewAndShake(cacheKey: String, previewState: MutableState<String>) {
    setPreviewText(previewState, "")
    StorePreviewShakeCache.set(cacheKey, "")
}

internal fun applyAskSellChange(cacheKey: String, askState: MutableState<AskSellState>, state: AskSellState) = updateAskSellState(cacheKey, askState, state)

internal fun setInputTextFromUser(inputState: MutableState<String>, text: String) = setInputText(inputState, text)

internal fun openAskCarSystemAction(
    navigate: (String, Map<String, Any>) -> Unit,
    cacheKey: String,
    carMenuState: MutableIntState,
    askState: MutableState<AskSellState>,
    agencyFlagState: MutableState<Boolean>,
    agencyTextState: MutableState<String>
) = openAskCarSystem(navigate, cacheKey, carMenuState, askState, agencyFlagState, agencyTextState)

internal fun pickFirstLicenceDate(controller: DatePickerController, askState: MutableState<AskSellState>, cacheKey: String) {
    openFirstLicenceDatePicker(controller, askState, cacheKey)
}

internal fun pickCarColor(controller: ColorPickerController, askState: MutableState<AskSellState>) {
    openCarColorPicker(controller, askState)
}

/**
 * A blank saved attribution falls back to the store's default location text, so the picker opens
 * on something meaningful; the event name marks which field the result fills.
 */
internal fun pickLicenseLocation(askState: MutableState<AskSellState>, shopState: MutableState<Shop>, navigate: (String, Map<String, Any>) -> Unit, cacheKey: String, locationMenuState: MutableIntState) =
    openLocationPicker(navigate, cacheKey, locationMenuState, "stores.licenseAttribution", askState.value.licenseAttribution.ifBlank { shopState.value.defaultStoreLocationText() })

/**
 * Same fallback as pickLicenseLocation, but the result comes back under the carLocation event.
 */
internal fun pickCarLocation(askState: MutableState<AskSellState>, shopState: MutableState<Shop>, navigate: (String, Map<String, Any>) -> Unit, cacheKey: String, locationMenuState: MutableIntState) =
    openLocationPicker(navigate, cacheKey, locationMenuState, "stores.carLocation", askState.value.carLocation.ifBlank { shopState.value.defaultStoreLocationText() })

internal fun showAskSellConfirmAction(askState: MutableState<AskSellState>, scope: CoroutineScope, shopState: MutableState<Shop>, cacheKey: String) = showAskSellConfirm(askState, scope, shopState, cacheKey)

internal fun showPickerDialog(pickerState: MutableState<Boolean>) = setPickerVisible(pickerState, true)

internal fun clearInputText(inputState: MutableState<String>) = setInputText(inputState, "")

internal fun hidePickerDialog(pickerState: MutableState<Boolean>) = setPickerVisible(pickerState, false)

internal fun hidePickerAndApplyAgency(
    pickerState: MutableState<Boolean>,
    scope: CoroutineScope,
    shopState: MutableState<Shop>,
    agencyFlagState: MutableState<Boolean>,
    agencyTextState: MutableState<String>,
    refreshShopState: MutableState<Boolean>
) {
    // The picker is hidden before applyAgency runs, so it is already closed whatever applyAgency
    // then does.
    setPickerVisible(pickerState, false)
    applyAgency(scope, shopState, agencyFlagState, agencyTextState, refreshShopState)
}

internal fun hideFilterSheet(filterState: MutableState<Boolean>) = setFilterVisible(filterState, false)

internal fun hideFilterSheetOnDismiss(filterState: MutableState<Boolean>) = setFilterVisible(filterState, false)

internal fun hideVipDialog(vipState: MutableState<Boolean>) = setVipDialogVisible(vipState, false)

internal fun hideVipDialogAndOpenPage(navigate: (String, Map<String, Any>) -> Unit, vipState: MutableState<Boolean>) {
    // The dialog is closed before navigating so it is not still showing when the user comes back.
    setVipDialogVisible(vipState, false)
    navigate("pages/payment/vip/vip", mapOf("up" to 1))
}

internal fun hidePhoneDialog(phoneState: MutableState<Boolean>) = setPhoneDialogVisible(phoneState, false)

internal fun hidePhoneDialogAndCall(phoneState: MutableState<Boolean>, shopState: MutableState<Shop>) {
    // The dialog closes first, so a blank number leaves only the toast showing.
    setPhoneDialogVisible(phoneState, false)
    val phone = shopState.value.phoneText()
    if (phone.isBlank()) Uni.showToast("暂无联系电话") else Uni.makePhoneCall(phone)
}

/**
 * Only carColor changes; every other ask-sell field is copied from the current state, and the
 * change goes through updateAskSellState under cacheKey like other ask-sell edits.
 */
internal fun onCarColorPicked(askState: MutableState<AskSellState>, cacheKey: String, color: String) = updateAskSellState(cacheKey, askState, askState.value.copy(carColor = color))

/**
 * Dropdown-style selector label with a trailing arrow. With alignStart the row hugs the start
 * edge; otherwise its content is centred.
 */
@Composable
internal fun SelectorItem(
    text: String,
    onClick: () -> Unit,
    alignStart: Boolean = false
) {
    // Press settings follow alignStart. Left-aligned items use PressPosition.Left, only the right
    // side and a 15.dp region. Centred items use both sides and a 0.dp region. The press colour is
    // transparent.
    Row(
        modifier = Modifier
            .height(40.dp)
            .pressEffectClickable(
                position = if (alignStart) PressPosition.Left else PressPosition.Normal,
                tightSides = if (alignStart) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
                regionWidth = if (alignStart) 15.dp else 0.dp,
                pressColor = Color.Transparent,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (alignStart) Arrangement.Start else Arrangement.Center
    ) {
        // Kept to one line with an ellipsis so long text stays on the arrow's row.
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Decorative arrow, so it has no content description.
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 3.dp)
                .size(10.dp)
        )
    }
}

private fun LazyListScope.askSellItems(
    state: AskSellState,
    onStateChange: (AskSellState) -> Unit,
    onCarSystemClick: () -> Unit,
    onFirstLicenceDateClick: () -> Unit,
    onCarColorClick: () -> Unit,
    onLicenseAttributionClick: () -> Unit,
    onCarLocationClick: () -> Unit,
    onWxChange: (String) -> Unit,
    onConsultClick: () -> Unit,
) {
    // The whole form is one lazy item, so it is composed and scrolled as a single block.
    item {
        // Blank values show the "请选择" placeholder instead of an empty line.
        FormLine("品牌车型", state.carSystem.ifBlank { "请选择" }, onCarSystemClick)
        FormLine("首次上牌", state.firstLicenceDate.ifBlank { "请选择" }, onFirstLicenceDateClick)
        // Mileage input is clamped; the user is told when the typed value was cut down
        val onVehicleMileageChange = remember(onStateChange, state) {
            { value: String ->
                val v = value.filterMileage()
                // The toast fires whenever filterMileage changed the typed text. The filtered
                // value is still stored, so the field never holds the rejected input.
                if (v != value) Uni.showToast("最多200万公里，保留2位小数")
                onStateChange(state.copy(vehicleMileage = v))
            }
        }
        InputLine("表显里程", state.vehicleMileage, "请输入", suffix = "万公里", keyboardType = KeyboardType.Decimal, onValueChange = onVehicleMileageChange)
        FormLine("外观/内饰颜色", state.carColor.ifBlank { "请选择" }, onCarColorClick)
        FormLine("车牌归属地", state.licenseAttribution.ifBlank { "请选择" }, onLicenseAttributionClick)
        // The location row shows only when it differs from the plate location. When both are
        // equal, including both blank, the plate location alone is shown.
        if (state.licenseAttribution != state.carLocation) {
            FormLine("车辆所在地", state.carLocation.ifBlank { "请选择" }, onCarLocationClick)
        }
        Spacer(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))
        NameSexLine(state, onStateChange)
        PhoneWxToggleLine(state, onStateChange)
        if (state.hadWx) {
            WxLine(state, onStateChange, onWxChange)
        }
        // Keyed on state so the lambda copies the current state; a stale capture would overwrite
        // newer edits.
        val onRemarksChange = remember(onStateChange, state) {
            { value: String ->
                onStateChange(state.copy(remarks = value.take(500)))
            }
        }
        // Remarks over 500 characters are cut silently, with no toast, unlike mileage.
        RemarkBox(state.remarks, onRemarksChange)
        Row(
            modifier = Modifier
                .padding(start = 15.dp, top = 35.dp, end = 15.dp, bottom = 24.dp)
                .fillMaxWidth()
                .height(45.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFC40000))
                .clickable { onConsultClick() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "立即咨询", color = Color.White, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Converts loosely typed maps and values into the store, car and location
// models, and builds route maps and display text from them.
internal fun Map<String, Any?>.toShopCar() = ShopCar(
    sbId = get("sbId").asInt(get("billId").asInt()),
    carId = get("carId").asString(),
    carImg = get("carImg").toImageList(),
    carVideo = get("carVideo").asString(),
    billType = get("billType").asString(),
    carType = get("carType").asString(),
    truckType = get("truckType").asString(),
    carSystem = get("carSystem").asString(),
    carSystemEn = get("carSystemEn").asString(
        get("carSystemEN").asString(
            get("carSystem_en").asString(
                get("carSystemEnglish").asString(
                    get("englishCarSystem").asString(get("enCarSystem").asString())
                )
            )
        )
    ),
    firstLicenceDate = get("firstLicenceDate").asString(),
    vehicleMileage = get("vehicleMileage").asString(),
    carMotor = get("carMotor").asString(),
    carGearbox = get("carGearbox").asString(),
    zuowei = get("zuowei").asInt(),
    carLocation = get("carLocation").asString(),
    shopPrice = get("shopPrice").asString(),
    externalBiddingPrice = get("externalBiddingPrice").asString(),
    hallShopPrice = get("hallShopPrice").asString(),
    hallPrice = get("hallPrice").asString(),
    priceType = get("priceType").asInt(),
    hallPriceType = get("hallPriceType").asInt(),
    floorPrice = get("floorPrice").asString(),
    dyLive = get("dyLive").asBoolean(),
    ksLive = get("ksLive").asBoolean(),
    wxLive = get("wxLive").asBoolean(),
    dyReason = get("dyReason").asString(),
    ksReason = get("ksReason").asString(),
    carVIN = get("carVIN").asString(),
    licenseNumber = get("licenseNumber").asString(),
    carport = get("carport").asString(),
    carInfoType = get("carInfoType").asString(),
    trailerType = get("trailerType").asString(),
    suspendType = get("suspendType").asString(),
    axlesNumber = get("axlesNumber").asString(),
    truckSeating = get("truckSeating").asString(),
    truckActuator = get("truckActuator").asString(),
    billId = get("billId").asInt(get("sbId").asInt()),
    click = get("click").asBoolean(),
    depositLabel = get("depositLabel").asString(),
    isNew = get("isNew").asBoolean(),
    isEarnestMoney = get("isEarnestMoney").asBoolean(),
    detectionReportId = get("detectionReportId").asInt()
)

/**
 * A value that is not a map yields an empty ImageList rather than failing.
 */
private fun Any?.toImageList(): ImageList {
    val source = asMap() ?: return ImageList()
    return ImageList(
        list = source["list"].asMapList().map { item ->
            ImageItem(
                sortIndex = item["sortIndex"].asInt(),
                type = item["type"].asInt(),
                url = item["url"].asString().fillImageUrl(),
                remarks = item["remarks"].asString()
            )
        },
        first = source["first"].asString().fillImageUrl()
    )
}

/**
 * Trims the value first. Blank values and absolute http or https URLs are returned as they are,
 * and any other value is treated as a path under the image host, so "a.jpg" gets the host prefix.
 */
private fun String.fillImageUrl(): String {
    val value = trim()
    if (value.isBlank() || value.startsWith("http://") || value.startsWith("https://")) {
        return value
    }
    return "https://img.example/img/$value"
}
/**
 * Only externalBiddingPrice is masked. A blank price or fuzzyType 0 returns the car unchanged, and
 * unknown types keep the original text.
 */
private fun ShopCar.applyFuzzyPrice(fuzzyType: Int): ShopCar {
    val original = externalBiddingPrice
    if (original.isBlank() || fuzzyType == 0) return this
    val fuzzy = when (fuzzyType) {
        // Type 1 hides the decimals: "12.34" becomes "12.xx", and "12" becomes "12.x".
        1 -> if (original.contains('.')) {
            original.substringBefore('.') + "." + "x".repeat(original.substringAfter('.').length)
        } else {
            "$original.x"
        }

        // Type 2 hides the last integer digit but keeps the decimals: "12.34" becomes "1x.34", and
        // "12" becomes "1x".
        2 -> if (original.contains('.')) {
            original.substringBefore('.').replaceLastCharWithX() + "." + original.substringAfter('.')
        } else {
            original.replaceLastCharWithX()
        }

        // Type 3 replaces the whole price with "-1".
        3 -> "-1"
        else -> original
    }
    return copy(externalBiddingPrice = fuzzy)
}

/**
 * A string of length 0 or 1 becomes "x", so ".5" under type 2 gives "x.5".
 */
private fun String.replaceLastCharWithX(): String {
    return if (length <= 1) "x" else substring(0, length - 1) + "x"
}

/**
 * A positive sbId wins over billId, and 0 means neither is positive. When the car comes from
 * toShopCar, each of the two ids falls back to the other.
 */
private fun ShopCar.citywideDetailId(): Int {
    return listOf(sbId, billId).firstOrNull { it > 0 } ?: 0
}

/**
 * storeId is added only when it is positive, so a default of 0 leaves the key out entirely.
 */
private fun ShopCar.toRouteMap(storeId: Int = 0): Map<String, Any?> {
    return buildMap {
        put("sbId", sbId)
        put("carId", carId)
        put("billId", billId)
        put("carSystem", carSystem)
        put("carSystemEn", carSystemEn)
        put("carType", carType)
        put("shopPrice", shopPrice)
        put("hallShopPrice", hallShopPrice)
        put("externalBiddingPrice", externalBiddingPrice)
        put("hallPrice", hallPrice)
        put("carImg", routeImageMap())
        if (storeId > 0) put("storeId", storeId)
    }
}

/**
 * The "storeId" key is always present. A null shop or a non-positive storeId falls back to
 * fallbackStoreId.
 */
private fun Shop?.toDetailsRouteMap(fallbackStoreId: Int = 0): Map<String, Any?> {
    val id = this?.storeId?.takeIf { it > 0 }
        ?: fallbackStoreId
    return mapOf("storeId" to id)
}

private fun ShopCar.routeImageMap(): Map<String, Any?> {
    // A carImg that is not an ImageList gives an empty map, not a missing key.
    val imageList = carImg as? ImageList ?: return emptyMap()
    return mapOf(
        "first" to imageList.first,
        "list" to imageList.list.map { item ->
            mapOf(
                "sortIndex" to item.sortIndex,
                "type" to item.type,
                "url" to item.url,
                "remarks" to item.remarks
            )
        }
    )
}

internal fun Shop?.storeNameOrDefault(): String {
    // A null shop or a blank name both show the default store name.
    return this?.storeName?.takeIf { it.isNotBlank() } ?: "默认店铺"
}

private fun Shop?.phoneText(): String {
    if (this == null) return ""
    // The first non-blank number wins, in this order: user phone, owner phone, market phone. If
    // all are blank, the result is "".
    return listOf(uinfo.phone, owner.phone, marketPhone).firstOrNull { it.isNotBlank() }.orEmpty()
}

private fun Shop?.wxText(): String {
    if (this == null) return ""
    return uinfo.wx
}

internal fun Shop?.hasAgency(): Boolean {
    if (this == null) return false
    // The flags are strings, so only the exact text "1" counts as agency.
    return applyAgency == "1" || agencyCar == "1"
}

/**
 * An existing Shop is returned as is. Anything that is not a map gives null.
 */
internal fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) return this
    val root = asMap() ?: return null
    // A missing or malformed uinfo or owner becomes an empty map, so their fields take the
    // asString and asInt defaults. The portraitUrl, nickname and userId keys map to namesUrl,
    // names and uid.
    val uinfo = root["uinfo"].asMap().orEmpty()
    val owner = root["owner"].asMap().orEmpty()
    return Shop(
        uinfo = ShopUinfo(
            wx = uinfo["wx"].asString(),
            phone = uinfo["phone"].asString(),
            namesUrl = uinfo["portraitUrl"].asString(),
            names = uinfo["nickname"].asString(),
            uid = uinfo["userId"].asInt()
        ),
        storeNumber = root["storeNumber"].asString(),
        ranklist = root["ranklist"].asString(),
        carDelete = root["carDelete"].asString(),
        customPricetag = root["customPricetag"].asBoolean(),
        hideDj = root["hideDj"].asBoolean(),
        businessOff = root["businessOff"].asString(),
        carAddOwner = root["carAddOwner"].asString(),
        storePortrait = root["storePortrait"].asString(),
        showSyncStatus = root["showSyncStatus"].asBoolean(),
        wxLive = root["wxLive"].asBoolean(),
        corps = root["corps"].asAnyList(),
        storeRole = root["storeRole"].asString(),
        market = root["market"].asBoolean(),
        marketShop = root["marketShop"].asBoolean(),
        staffManage = root["staffManage"].asString(),
        markets = root["markets"].asAnyList(),
        agencyCar = root["agencyCar"].asString(),
        storeBg = root["storeBg"].asString(),
        marketPhone = root["marketPhone"].asString(),
        popularize = root["popularize"].asString(),
        hideXdj = root["hideXdj"].asBoolean(),
        showXdj = root["showXdj"].asBoolean(),
        businessShow = root["businessShow"].asString(),
        vipStatus = root["vipStatus"].asString(),
        stockCount = root["stockCount"].asInt(),
        storeOwner = root["storeOwner"].asInt(),
        applyAgency = root["applyAgency"].asString(),
        publishBoard = root["publishBoard"].asString(),
        businessTime = root["businessTime"].asString(),
        showSoldCount = root["showSoldCount"].asBoolean(),
        dyLive = root["dyLive"].asBoolean(),
        contactCount = root["contactCount"].asInt(),
        storeLocation = root["storeLocation"].asShopLocation(),
        carAdd = root["carAdd"].asString(),
        corpLicense = root["corpLicense"].asString(),
        shopImg = root["shopImg"].asStringList(),
        storeName = root["storeName"].asString(),
        showShop = root["showShop"].asString(),
        owner = ShopOwner(
            phone = owner["phone"].asString(),
            namesUrl = owner["portraitUrl"].asString(),
            names = owner["nickname"].asString(),
            uid = owner["userId"].asInt()
        ),
        businessService = root["businessService"].asBusinessServiceList(),
        carRefresh = root["carRefresh"].asString(),
        adjustPrice = root["adjustPrice"].asString(),
        corpName = root["corpName"].asString(),
        sharePrize = root["sharePrize"].asBoolean(),
        companyIntro = root["companyIntro"].asString(),
        storeId = root["storeId"].asInt(),
        bindCorp = root["bindCorp"].asString(),
        corpStatus = root["corpStatus"].asString(),
        ksLive = root["ksLive"].asBoolean(),
        printPricetag = root["printPricetag"].asBoolean(),
        contacts = root["contacts"].asAnyList(),
        switchLang = root["switchLang"].asBoolean()
    )
}

/**
 * An already typed location passes through, and anything that is not a map gives a default
 * ShopLocation.
 */
private fun Any?.asShopLocation(): ShopLocation {
    if (this is ShopLocation) return this
    val source = asMap() ?: return ShopLocation()
    return ShopLocation(
        address = source["address"].asString(),
        province = source["province"].asString(),
        city = source["city"].asString(),
        location = source["location"].asShopLocationInfo()
    )
}

/**
 * Behaves the same as asShopLocation, one level deeper.
 */
private fun Any?.asShopLocationInfo(): ShopLocationInfo {
    if (this is ShopLocationInfo) return this
    val source = asMap() ?: return ShopLocationInfo()
    return ShopLocationInfo(
        address = source["address"].asString(),
        title = source["title"].asString(),
        location = source["location"].asShopLocationPoint()
    )
}

/**
 * A missing point gives default coordinates rather than null.
 */
private fun Any?.asShopLocationPoint(): ShopLocationPoint {
    if (this is ShopLocationPoint) return this
    val source = asMap() ?: return ShopLocationPoint()
    return ShopLocationPoint(
        lng = source["lng"].asDouble(),
        lat = source["lat"].asDouble()
    )
}

/**
 * Accepts a JSONArray, a List, or a String holding a JSON array. Elements that cannot become an
 * item are dropped, and an unparsable string gives an empty list.
 */
private fun Any?.asBusinessServiceList(): List<BusinessServiceItem> {
    return when (this) {
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asBusinessServiceItemOrNull() }
        is List<*> -> mapNotNull { it.asBusinessServiceItemOrNull() }
        is String -> runCatching { JSONArray(this).asBusinessServiceList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}
