package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("AdjustPriceCars")

private suspend fun carsPerformPagedLoad(
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    param: MutableState<CarsCarParams?>,
    currentStatus: String,
    filterByIds: Boolean,
    ids: List<Any>,
    billList: MutableState<List<ShopCar>?>,
    selectedList: MutableState<List<CarsSelectedFilterItem>?>,
    condition: MutableState<CarsCarCondition?>,
    selectedIds: MutableState<List<Int>>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    isRefresh: Boolean
) {
    // Captured before the try so the finally block can compare it even when the shop check returns
    // early or an exception is thrown before the version bump.
    var actionVersion = carsLambda34(requestVersion)
    try {
        if (!carsEnsureShopReady(storeId, shop)) return
        val params = normalizeCarsFilterDefaults(carsLambda26(param))
        // Bumping the version marks older in-flight loads as stale, so their finally blocks leave
        // the loading flags alone.
        carsLambda35(requestVersion, carsLambda34(requestVersion) + 1)
        actionVersion = carsLambda34(requestVersion)
        val loadType = if (isRefresh) CarsLoadType.Refresh else CarsLoadType.Load
        // Whitespace-only search counts as empty, so "  " sends no kit-plan filter.
        val includeKitPlanFilter = params.search.trim().isNotEmpty()
        carsRequestWithRetry(param, requestVersion, currentStatus, filterByIds, ids, shop, billList, selectedList, condition, selectedIds, loadType, includeKitPlanFilter, params, actionVersion)
    } catch (error: Throwable) {
        // Errors are logged and swallowed; the finally block still resets flags for the latest
        // request.
        logger.error("[AdjustPriceCars] loadData error", error.message ?: "")
    } finally {
        // Only the latest request clears the loading flags.
        if (actionVersion == carsLambda34(requestVersion)) {
            carsLambda15(isLoading, false)
            carsLambda17(isRefreshing, false)
            carsLambda19(loadingMore, false)
        }
    }
}

private fun carsRefreshFirstPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    param: MutableState<CarsCarParams?>,
    currentStatus: String,
    filterByIds: Boolean,
    ids: List<Any>,
    billList: MutableState<List<ShopCar>?>,
    selectedList: MutableState<List<CarsSelectedFilterItem>?>,
    condition: MutableState<CarsCarCondition?>,
    selectedIds: MutableState<List<Int>>
) {
    // Any load already in flight blocks a refresh, so requests never overlap from this entry
    // point.
    if (carsLambda14(isLoading) || carsLambda16(isRefreshing) || carsLambda18(loadingMore)) return
    // Flags are set before launching so a repeated call in the same frame is rejected by the
    // guard.
    carsLambda15(isLoading, true)
    carsLambda17(isRefreshing, true)
    scope.launch {
        carsPerformPagedLoad(requestVersion, storeId, shop, param, currentStatus, filterByIds, ids, billList, selectedList, condition, selectedIds, isLoading, isRefreshing, loadingMore, isRefresh = true)
    }
}

private fun carsLoadNextPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<CarsCarCondition?>,
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    param: MutableState<CarsCarParams?>,
    currentStatus: String,
    filterByIds: Boolean,
    ids: List<Any>,
    billList: MutableState<List<ShopCar>?>,
    selectedList: MutableState<List<CarsSelectedFilterItem>?>,
    selectedIds: MutableState<List<Int>>
) {
    // Also stops once the condition reports the last page.
    if (carsLambda14(isLoading) || carsLambda16(isRefreshing) || carsLambda18(loadingMore) || carsLambda24(condition).isLastPage) return
    carsLambda19(loadingMore, true)
    scope.launch {
        carsPerformPagedLoad(requestVersion, storeId, shop, param, currentStatus, filterByIds, ids, billList, selectedList, condition, selectedIds, isLoading, isRefreshing, loadingMore, isRefresh = false)
    }
}

private fun carsClearFilterParams(
    param: MutableState<CarsCarParams?>,
    selectedList: MutableState<List<CarsSelectedFilterItem>?>,
    search: String
): CarsCarParams {
    // Only the search text survives the reset; the selected chips are resynced to the new defaults
    // before returning.
    return createDefaultParams(search).also { carsSyncSelectedList(param, selectedList, it) }
}
