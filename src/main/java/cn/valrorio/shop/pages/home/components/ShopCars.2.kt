package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.shopSoldCarService
import cn.valrorio.shop.services.shopStockCarService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val SHOP_CARS_FIRST_LOAD_RETRY_DELAYS_MS = longArrayOf(700, 1800, 4000)

fun isPastScrollThreshold(state: LazyListState): Boolean {
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 120
}

fun isLastItemVisible(state: LazyListState): Boolean {
    val layoutInfo = state.layoutInfo
    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
    // An empty list never counts as scrolled to the end.
    return lastVisibleItem != null && layoutInfo.totalItemsCount > 0 &&
        lastVisibleItem.index >= layoutInfo.totalItemsCount - 1
}

/**
 * A status of "库存" selects the stock service, and every other value selects the sold service.
 */
private fun prepareProductShelfService(status: String, shopId: Long) {
    if (status == "库存") {
        shopStockCarService.currentShopId = shopId
    } else {
        shopSoldCarService.currentShopId = shopId
    }
}

private fun currentProductShelfParams(status: String, shopId: Long): ShopCarQueryParams {
    prepareProductShelfService(status, shopId)
    return if (status == "库存") {
        shopStockCarService.getParams(shopId)
    } else {
        shopSoldCarService.getParams(shopId)
    }
}

private fun currentProductShelfParamsForState(state: ShopCarsState, status: String, shopId: Long): ShopCarQueryParams {
    // The in-memory params are reused only while the state is still bound to this exact status and
    // shop.
    return if (state.boundStatus == status && state.boundShopId == shopId) {
        state.params
    } else {
        currentProductShelfParams(status, shopId)
    }
}

private fun updateProductShelfParams(status: String, shopId: Long, params: ShopCarQueryParams) {
    prepareProductShelfService(status, shopId)
    if (status == "库存") {
        shopStockCarService.updateParams(shopId, params)
    } else {
        shopSoldCarService.updateParams(shopId, params)
    }
}

private fun resetProductShelfParams(status: String, shopId: Long) {
    prepareProductShelfService(status, shopId)
    if (status == "库存") {
        shopStockCarService.resetParams(shopId)
    } else {
        shopSoldCarService.resetParams(shopId)
    }
}

private fun syncSelectedList(state: ShopCarsState, params: ShopCarQueryParams) {
    val normalizedParams = normalizeShopFilterDefaults(params)
    state.params = normalizedParams
    state.selectedList = toShopFilterSelectedList(normalizedParams)
}

private fun enqueueReload(
    state: ShopCarsState,
    params: ShopCarQueryParams,
    shouldScrollToTop: Boolean = true,
) {
    state.pendingReloadParams = params
    state.pendingReloadScrollTop = shouldScrollToTop
    // The timestamp changes on every call, so a reload is signalled even when the params equal the
    // previous ones.
    state.pendingReloadSignal = System.currentTimeMillis()
}

private fun registerReturnCallback(
    prefix: String,
    state: ShopCarsState,
    eventName: String,
    callback: (Any?) -> Unit,
): String {
    val callbackKey = "$prefix.$eventName"
    // Only one pending return listener is kept per prefix and event. Re-registering the same key
    // detaches the earlier listener, so it never fires.
    state.returnCallbackSubscriptions.remove(callbackKey)?.let { (oldEventName, oldListenerId) ->
        EventUtil.off(oldEventName, oldListenerId)
    }
    // The timestamp suffix gives each registration a distinct event name, so a stale emitter
    // cannot reach the new listener.
    val returnEventName = "$callbackKey.${System.currentTimeMillis()}"
    var listenerId = ""
    // The listener id is declared first so the handler can unsubscribe itself. This makes the
    // callback fire at most once, and it drops its own map entry before running.
    listenerId = EventUtil.on(returnEventName) { payload ->
        EventUtil.off(returnEventName, listenerId)
        state.returnCallbackSubscriptions.remove(callbackKey)
        callback(payload)
    }
    state.returnCallbackSubscriptions[callbackKey] = returnEventName to listenerId
    return returnEventName
}

private fun loadFirstPage(
    state: ShopCarsState,
    shopId: Long,
    scope: CoroutineScope,
    status: String,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
    force: Boolean = false,
    paramsOverride: ShopCarQueryParams? = null,
    scrollTopAfterLoad: Boolean = false,
    retryAttempt: Int = 0,
) {
    if (!force && state.loading) return
    if (shopId <= 0L) return
    // Only a fresh load cancels a pending retry. A retry call passes retryAttempt > 0, so it
    // leaves the retry job running it untouched.
    if (retryAttempt == 0) {
        state.firstLoadRetryJob?.cancel()
        state.firstLoadRetryJob = null
    }
    prepareProductShelfService(status, shopId)
    val params = normalizeShopFilterDefaults(paramsOverride ?: currentProductShelfParams(status, shopId))
    state.params = params
    syncSelectedList(state, params)
    // Each first-page load gets a new version. Results, retries and the loading flags are applied
    // only while this version is still the latest.
    val requestVersion = state.loadRequestVersion + 1
    state.loadRequestVersion = requestVersion
    state.loading = true
    state.loadingMore = false
    scope.launch {
        try {
            state.pageNum = 1
            val result = withContext(Dispatchers.IO) {
                loadFirstProductShelfPage(status, shopId, params)
            }
            // Drop results of superseded requests or of a shop/status that is no longer shown.
            if (requestVersion != state.loadRequestVersion || state.boundShopId != shopId || state.boundStatus != status) {
                return@launch
            }
            if (shopService.storeId != shopId) {
                return@launch
            }
            if (!result.success) {
                // Failed loads retry after 700, 1800 and 4000 ms. When retryAttempt reaches 3,
                // getOrNull returns null and no further retry is scheduled.
                val retryDelay = SHOP_CARS_FIRST_LOAD_RETRY_DELAYS_MS.getOrNull(retryAttempt)
                if (retryDelay != null) {
                    state.firstLoadRetryJob?.cancel()
                    state.firstLoadRetryJob = scope.launch {
                        delay(retryDelay)
                        // These checks are repeated after the delay because a newer load, or a
                        // switch of shop, status or store, may have happened while waiting.
                        if (
                            requestVersion == state.loadRequestVersion &&
                            state.boundShopId == shopId &&
                            state.boundStatus == status &&
                            shopService.storeId == shopId
                        ) {
                            loadFirstPage(
                                state = state,
                                shopId = shopId,
                                scope = scope,
                                status = status,
                                onCount = onCount,
                                listState = listState,
                                force = true,
                                paramsOverride = params,
                                scrollTopAfterLoad = scrollTopAfterLoad,
                                retryAttempt = retryAttempt + 1,
                            )
                        }
                    }
                }
                return@launch
            }
            state.firstLoadRetryJob?.cancel()
            state.firstLoadRetryJob = null
            state.firstPageLoadedSuccessfully = true
            state.cars = result.list
            state.condition = result.condition
            val conditionTotal = result.condition.totals
            // A zero total from the condition falls back to the size of the returned list.
            state.totalCount = if (conditionTotal > 0) conditionTotal else result.list.size
            state.carportCount = result.condition.carport.size
            state.lastPage = result.lastPage
            state.searchText = params.search
            syncSelectedList(state, params)
            onCount(shopId, state.totalCount)
            if (scrollTopAfterLoad) {
                state.firstVisibleItemIndex = 0
                state.firstVisibleItemScrollOffset = 0
                listState.scrollToItem(0)
                state.listTopResetVersion += 1
            }
        } finally {
            // Only the latest request clears the loading flags, so an older request finishing late
            // cannot hide a newer one's spinner.
            if (requestVersion == state.loadRequestVersion) {
                state.loading = false
                state.loadingMore = false
            }
        }
    }
}

private fun reloadWithParams(
    state: ShopCarsState,
    status: String,
    shopId: Long,
    params: ShopCarQueryParams,
    scrollTop: Boolean = true,
) {
    val normalizedParams = normalizeShopFilterDefaults(params)
    val finalParams = if (scrollTop) {
        normalizedParams.copy(pageNum = 1, search = "")
    } else {
        normalizedParams.copy(pageNum = 1)
    }
    state.searchText = finalParams.search
    updateProductShelfParams(status, shopId, finalParams)
    syncSelectedList(state, finalParams)
    enqueueReload(state, finalParams, shouldScrollToTop = true)
}
