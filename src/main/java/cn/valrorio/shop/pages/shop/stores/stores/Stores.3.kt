package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads page 1 and resets the data source; returns false if the load failed or a newer reload superseded it.
private suspend fun loadFirstCarsPage(
    source: SmoothPagedListDataSource<ShopCar>,
    isWidecity: Boolean,
    pageCounter: MutableIntState,
    searchKey: String,
    conditionState: MutableState<StoreCondition>,
    carsState: MutableState<List<ShopCar>>,
    countState: MutableIntState,
    pageIndexState: MutableIntState,
    pageSizeState: MutableIntState,
    shop: Shop,
    params: ShopCarQueryParams,
    requestedPage: Int,
): Boolean {
    val result = withContext(Dispatchers.IO) {
        fetchCarsPage(isWidecity, shop, 1, params)
    } ?: return false
    // A response for an older request is discarded here, before it can overwrite state set by a
    // newer reload.
    if (requestedPage != targetPage(pageCounter)) return false

    source.initialize(result.toSmoothPage(1))
    applySmoothPageState(
        source = source,
        searchKey = searchKey,
        conditionState = conditionState,
        carsState = carsState,
        state3 = countState,
        pageIndexState = pageIndexState,
        pageSizeState = pageSizeState,
        result = result,
    )
    return true
}

// Returns null when no shop is selected, the request failed, or the counter changed while loading.
private suspend fun requestSmoothPage(
    shopState: MutableState<Shop?>,
    paramsState: MutableState<ShopCarQueryParams>,
    pageCounter: MutableIntState,
    isWidecity: Boolean,
    page: Int,
): SmoothPagedListPage<ShopCar>? {
    // Without a selected shop, no request is made.
    val shop = currentShop(shopState) ?: return null
    val params = currentParams(paramsState)
    // The counter is read before the fetch, so a reload that starts during the IO call is caught
    // after it returns.
    val startCounter = targetPage(pageCounter)
    val result = withContext(Dispatchers.IO) {
        fetchCarsPage(isWidecity, shop, page, params)
    } ?: return null
    // A stale page is dropped rather than returned, so it never mixes into the newer listing.
    if (startCounter != targetPage(pageCounter)) return null
    return result.toSmoothPage(page)
}

/**
 * Applies each later page's result to the same states the first page sets.
 */
private fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<ShopCar>,
    searchKey: String,
    conditionState: MutableState<StoreCondition>,
    carsState: MutableState<List<ShopCar>>,
    countState: MutableIntState,
    pageIndexState: MutableIntState,
    pageSizeState: MutableIntState,
    pageIndex: Int,
    page: SmoothPagedListPage<ShopCar>,
) {
    // Pages whose payload is not a StoreBillsResult are ignored, leaving every state untouched.
    val result = page.payload as? StoreBillsResult ?: return
    applySmoothPageState(
        source = source,
        searchKey = searchKey,
        conditionState = conditionState,
        carsState = carsState,
        state3 = countState,
        pageIndexState = pageIndexState,
        pageSizeState = pageSizeState,
        result = result,
    )
}
