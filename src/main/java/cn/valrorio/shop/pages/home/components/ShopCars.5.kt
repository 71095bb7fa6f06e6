package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShopService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Functions that open the brand, shop, sort, price and carport pickers, wire the car-list
// event callbacks and handle search submission.

private fun openBrandPicker(
    status: String,
    shopId: Long,
    state: ShopCarsState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
    eventKeyBase: String
) {
    // Reject a second tap while a brand request is still running, and shops without a positive id.
    if (state.brandPickerLoading || shopId <= 0L) return
    // pageNum can be zero or negative before the first load. Clamp it to 1 so the request names a
    // real page: 0 becomes 1.
    val page = state.pageNum.coerceAtLeast(1)
    val params = activeParams(state, status, shopId).copy(pageNum = page)
    // The flag is set before launching, so a tap that lands before the coroutine starts is also
    // rejected.
    state.brandPickerLoading = true
    Uni.showLoading("加载中...")
    scope.launch {
        try {
            // The request runs on the IO dispatcher. Results are handled back on the scope's
            // dispatcher.
            val result = withContext(Dispatchers.IO) { ShopService.brandResult(shopId, status, params, page) }
            if (shopId != shopId || status != status) return@launch
            result.onSuccess { data ->
                val eventKey = registerReturnCallback(eventKeyBase, state, "brand") { payload ->
                    onBrandPayload(state, status, shopId, payload)
                }
                // Navigation happens only on success. The callback registered just above receives
                // what the user picks on the car-system page.
                onNavigate(
                    "pages/common/carsystem/carsystem",
                    mapOf(
                        "level" to 2,
                        "event" to eventKey,
                        "carType" to getCarType(state),
                        "pinpaiList" to data.pinpaiList.toList(),
                        "chexiList" to data.chexiList.toList(),
                        "chexingList" to data.chexingList.toList()
                    )
                )
            }.onFailure {
                Uni.showFailToast("获取车型数据失败，请重试")
            }
        } finally {
            state.brandPickerLoading = false
            Uni.hideLoading()
        }
    }
}

private fun openShopPicker(
    status: String,
    shopId: Long,
    shop: Shop?,
    state: ShopCarsState,
    eventKeyBase: String,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // A loaded shop's storeId takes precedence. The shopId argument is the fallback.
    val currentShopId = shop?.storeId ?: shopId
    if (currentShopId <= 0L) return
    val params = activeParams(state, status, shopId)
    val eventKey = registerReturnCallback(eventKeyBase, state, "markets") { payload ->
        onMarketPayload(state, status, shopId, payload)
    }
    onNavigate(
        "pages/book/common/markets/markets",
        mapOf(
            "event" to eventKey,
            "shopId" to currentShopId,
            "markets" to params.markets.map { storeId ->
                mapOf("storeId" to storeId, "storeName" to "")
            }
        )
    )
}

private fun openSortPicker(
    status: String,
    shopId: Long,
    shop: Shop?,
    state: ShopCarsState,
    eventKeyBase: String,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // Sorting can be changed only on the stock list and only for the two listed roles. Everyone
    // else gets the page with setSort false.
    val canSort = status == "库存" && (shop?.storeRole == "管理员" || shop?.storeRole == "管理者")
    val params = activeParams(state, status, shopId)
    val eventKey = registerReturnCallback(eventKeyBase, state, "sort") { payload ->
        onSortPayload(state, status, shopId, payload)
    }
    onNavigate(
        "pages/common/sort/sort",
        mapOf(
            "event" to eventKey,
            "cur" to params.sort,
            "setSort" to canSort
        )
    )
}

private fun openPricePicker(
    status: String,
    shopId: Long,
    state: ShopCarsState,
    eventKeyBase: String,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    val options = getConditionList(state, "priceRate")
    // With no price options, the general filter page opens with "价格" instead of the selector.
    if (options.isEmpty()) {
        openFilterPage(onNavigate, state, status, shopId, eventKeyBase, "价格")
        return
    }
    val params = activeParams(state, status, shopId)
    val eventKey = registerReturnCallback(eventKeyBase, state, "price") { payload ->
        onPricePayload(state, status, shopId, payload)
    }
    onNavigate(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择价格",
            "list" to options,
            "value" to params.priceRate,
            "event" to eventKey
        )
    )
}

private fun openCarportPicker(
    status: String,
    shopId: Long,
    state: ShopCarsState,
    eventKeyBase: String,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    val options = withAllOption(getConditionList(state, "carport"))
    // Nothing opens when the option list is empty.
    if (options.isEmpty()) return
    val params = activeParams(state, status, shopId)
    val eventKey = registerReturnCallback(eventKeyBase, state, "carport") { payload ->
        onCarportPayload(state, status, shopId, payload)
    }
    onNavigate(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择车辆",
            "list" to options,
            "value" to params.carport,
            "event" to eventKey
        )
    )
}

private fun DisposableEffectScope.carsDisposableEffect(
    status: String,
    shopId: Long,
    state: ShopCarsState,
    scope: CoroutineScope,
    onSearchCurrentChange: (Long, Int) -> Unit,
    listState: LazyListState,
    columnScrollState: ScrollState,
    pendingRouteTransition: State<Boolean>
): DisposableEffectResult {
    // A positive sbId reloads only if that car is in the current list, matched by sbId or billId.
    // Without one, the first page always reloads.
    val refreshInfoKey: String = EventUtil.on("minishop-refreshCarsInfo") { payload ->
        val map = asMap(payload)
        val sbId = asLong(map?.get("sbId"))
        if (sbId > 0L) {
            val car = state.cars.lastOrNull { item -> item.sbId == sbId || item.billId == sbId }
            if (car != null) {
                loadFirstPage(state, shopId, scope, status, onSearchCurrentChange, listState, true, state.params)
            }
        } else {
            loadFirstPage(state, shopId, scope, status, onSearchCurrentChange, listState, true, state.params)
        }
    }
    val toTopKey: String = EventUtil.on("shop.car.toTop") { payload ->
        applyCarSortEvent(
            status,
            state,
            shopId,
            scope,
            onSearchCurrentChange,
            listState,
            columnScrollState,
            payload,
            false
        )
    }
    val toBottomKey: String = EventUtil.on("shop.car.toBottom") { payload ->
        applyCarSortEvent(
            status,
            state,
            shopId,
            scope,
            onSearchCurrentChange,
            listState,
            columnScrollState,
            payload,
            true
        )
    }
    // The sold and stock lists listen on different events, so a search aimed at one does not
    // refresh the other.
    val searchEvent = if (status == "已售") "shop.sold.search" else "shop.stock.search"
    val searchKey: String = EventUtil.on(searchEvent) { payload ->
        val keyword = payload?.toString().orEmpty()
        state.searchText = keyword
        submitSearch(state, status, shopId, scope, onSearchCurrentChange, listState, keyword)
    }
    val routeFinishedKey: String = EventUtil.on("main.routeTransition.finished") { payload ->
        val source = payload as? Map<*, *>
        val requestId = asLong(source?.get("__routeTransitionRequestId"))
        // A zero request id is ignored and no transition is completed.
        if (requestId != 0L) {
            completeNavigationTransition(state, pendingRouteTransition, requestId)
        }
    }
    val goHomeKey: String = EventUtil.on("mainGoHomeRefresh") { _ ->
        if (stateFlag(pendingRouteTransition)) state.navigationPressedKey = ""
    }
    // Each listener is removed by the key its registration returned, under the same event name.
    // Keep this list matched to the registrations above. searchEvent is reused so the right search
    // event is removed.
    return onDispose {
        EventUtil.removeEventListener("minishop-refreshCarsInfo", refreshInfoKey)
        EventUtil.removeEventListener("shop.car.toTop", toTopKey)
        EventUtil.removeEventListener("shop.car.toBottom", toBottomKey)
        EventUtil.removeEventListener(searchEvent, searchKey)
        EventUtil.removeEventListener("main.routeTransition.finished", routeFinishedKey)
        EventUtil.removeEventListener("mainGoHomeRefresh", goHomeKey)
    }
}

private fun ShopCarsState.onSearchTextChanged(text: String) {
    searchText = text
}

private fun ShopCarsState.onSearchSubmitted(
    status: String,
    shopId: Long,
    scope: CoroutineScope,
    onSearchCurrentChange: (Long, Int) -> Unit,
    listState: LazyListState,
    text: String
) {
    submitSearch(this, status, shopId, scope, onSearchCurrentChange, listState, text)
}
