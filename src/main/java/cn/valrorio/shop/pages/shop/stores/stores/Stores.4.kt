package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun reloadCars(
    tabCacheKey: String,
    smoothList: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    queryParamsState: MutableState<ShopCarQueryParams>,
    searchTextState: MutableState<String>,
    shopState: MutableState<Shop?>,
    pendingReloadParamsState: MutableState<ShopCarQueryParams?>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    requestVersionState: MutableIntState,
    listState: LazyListState,
    pageScrollState: ScrollState,
    isWidecity: Boolean,
    conditionState: MutableState<StoreCondition>,
    carsState: MutableState<List<ShopCar>>,
    pageIndexState: MutableIntState,
    stockCountState: MutableIntState,
    soldCountState: MutableIntState,
    stockListTopResetVersionState: MutableIntState,
    params: ShopCarQueryParams,
    force: Boolean,
) {
    // Page is pinned to 1 on both sides of the comparison, so a change of page alone never
    // triggers a reload.
    val normalizedParams = params.normalizeStoreFilterDefaults().copy(page = 1)
    // Skip reloading when the effective filter has not changed, unless forced.
    if (!force && normalizedParams == queryParamsState.value.normalizeStoreFilterDefaults().copy(page = 1)) {
        return
    }
    queryParamsState.value = normalizedParams
    // Cached before the shop check, so params chosen before the shop loads are still remembered.
    StorePreviewParamsCache.set(tabCacheKey, normalizedParams)
    searchTextState.value = normalizedParams.search
    val currentShop = shopState.value
    // A storeId of zero or below is treated the same as no shop.
    if (currentShop == null || currentShop.storeId <= 0) {
        // No shop yet; remember the params so they are applied once it is known.
        pendingReloadParamsState.value = normalizedParams
        return
    }
    if (loadingState.value || refreshingState.value) {
        // A load is in flight; keep the newest params and reload them once it finishes.
        pendingReloadParamsState.value = normalizedParams
        // Bumping the version marks the in-flight load as stale, so its completion skips the
        // scroll-to-top below.
        requestVersionState.intValue = requestVersionState.intValue + 1
        smoothList.invalidate()
        return
    }
    // Captured before launching; a later reload raises the counter and this request stops counting
    // as latest.
    val currentRequestVersion = requestVersionState.intValue + 1
    requestVersionState.intValue = currentRequestVersion
    smoothList.beginFirstPage()
    loadingState.value = true
    scope.launch {
        try {
            val loaded = loadFirstCarsPage(
                smoothList,
                isWidecity,
                requestVersionState,
                tabCacheKey,
                conditionState,
                carsState,
                pageIndexState,
                stockCountState,
                soldCountState,
                currentShop,
                normalizedParams,
                currentRequestVersion,
            )
            // Only scroll back to the top if this is still the latest request.
            if (loaded && currentRequestVersion == requestVersionState.intValue) {
                listState.scrollToItem(0)
                StorePreviewScrollCache.set(tabCacheKey, pageScrollState.value, 0, 0)
                stockListTopResetVersionState.intValue = stockListTopResetVersionState.intValue + 1
            }
        } finally {
            // Runs on failure and cancellation too. Loading is cleared before the pending reload
            // so that call starts a load instead of queueing itself again.
            loadingState.value = false
            val pendingParams = pendingReloadParamsState.value
            if (pendingParams != null) {
                // Cleared before recursing so the same params are not picked up a second time.
                pendingReloadParamsState.value = null
                // Forced, because queryParamsState already holds these params and the equality
                // check would otherwise return without loading.
                reloadCars(
                    tabCacheKey,
                    smoothList,
                    scope,
                    queryParamsState,
                    searchTextState,
                    shopState,
                    pendingReloadParamsState,
                    loadingState,
                    refreshingState,
                    requestVersionState,
                    listState,
                    pageScrollState,
                    isWidecity,
                    conditionState,
                    carsState,
                    pageIndexState,
                    stockCountState,
                    soldCountState,
                    stockListTopResetVersionState,
                    pendingParams,
                    true,
                )
            }
        }
    }
}
