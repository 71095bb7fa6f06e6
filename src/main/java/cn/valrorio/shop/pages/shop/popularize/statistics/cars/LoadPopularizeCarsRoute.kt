/*
 * Resolves which user and store the car statistics page is for, and loads its data into the shared
 * state. It skips reloading when the state is already initialized for the same user and store and
 * holds a non-empty bill list. Otherwise it records the new user and store and fetches the shop on
 * the IO dispatcher when the route gave none. It then copies the search text and selection to the
 * controller and calls loadFirstPage.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadPopularizeCarsRoute(
    routeUserId: Long,
    routeStoreId: Long,
    routeShop: Shop?,
    state: PopularizeCarsState,
    controller: PopularizeCarsController?,
    scope: CoroutineScope,
    allData: Boolean
) {
    // A route user id of zero or less falls back to userService.runtimeUserId.
    val userId = if (routeUserId > 0L) routeUserId else userService.runtimeUserId.toLong()
    val serviceStoreId = shopService.getStoreId()
    // Store id priority: route argument, route shop, current service store.
    val resolvedStoreId = when {
        routeStoreId > 0L -> routeStoreId
        routeShop != null && routeShop.storeId > 0L -> routeShop.storeId
        serviceStoreId > 0L -> serviceStoreId
        else -> 0L
    }
    // This is compared before the fields are overwritten below, so the same user with store 5
    // against a stored 3 forces a reload.
    val sameScope = state.currentUserId == userId && state.currentStoreId == resolvedStoreId
    // A route shop with a positive storeId is applied even when the early return below follows.
    if (routeShop?.storeId?.let { it > 0L } == true) {
        state.shop = routeShop
    }
    if (state.initialized && sameScope && state.billList.isNotEmpty()) return

    state.initialized = true
    state.currentUserId = userId
    state.currentStoreId = resolvedStoreId
    state.shop = routeShop ?: withContext(Dispatchers.IO) {
        if (resolvedStoreId > 0L) shopService.getShopById(resolvedStoreId) else shopService.getCurrentShop()
    }
    // If every source gave 0, the fetched shop's storeId is used, or 0 when there is no shop.
    if (state.currentStoreId <= 0L) {
        state.currentStoreId = state.shop?.storeId ?: 0L
    }
    state.searchText = state.param.search
    controller?.searchText = state.searchText
    controller?.selectedList = state.selectedList
    loadFirstPage(state, scope, allData, controller, false)
}
