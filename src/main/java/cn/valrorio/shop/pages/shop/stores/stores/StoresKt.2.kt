package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

private fun saveScrollPosition(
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
    val footprintBillId = storePreviewShakeKey(car)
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
