package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("AdjustPriceCars")

// Reloads the car list. Each call bumps the request version; only the latest request
// clears the loading state when it finishes.
private suspend fun reload(
    listState: LazyListState,
    param: MutableState<CarsCarParams>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    billList: MutableState<List<ShopCar>>,
    currentStatus: String?,
    filterByIds: Boolean,
    ids: List<Any>,
    selectedList: MutableState<List<CarsSelectedFilterItem>>,
    condition: MutableState<CarsCarCondition?>,
    selectedIds: MutableState<List<Int>>,
    scrollToTop: Boolean = true,
    hasSearch: Boolean = getParam(param).search.trim().isNotEmpty(),
    params: CarsCarParams? = null
) {
    // Skips while any load, refresh or load-more is running. A call with explicit params always
    // goes through, so a filter change is never dropped.
    if ((getLoading(isLoading) || getRefreshing(isRefreshing) || getLoadingMore(isLoadingMore)) && params == null) return
    val normalizedParams = normalizeCarsFilterDefaults(params ?: getParam(param))
    // The version is bumped before any suspension. A newer call made meanwhile takes a higher
    // number and supersedes this one.
    setRequestVersion(requestVersion, getRequestVersion(requestVersion) + 1)
    val version = getRequestVersion(requestVersion)
    try {
        val ready = ensureShopReady(storeId, shop)
        // If the shop isn't ready, no request is made. The finally block still clears loading if
        // this is the latest version.
        if (!ready) return
        setLoading(isLoading, true)
        setRefreshing(isRefreshing, false)
        setLoadingMore(isLoadingMore, false)
        // An empty list has nothing to scroll back from, so the overlay and scroll are skipped.
        if (scrollToTop && getBillList(billList).isNotEmpty()) {
            Uni.showLoading("加载中")
            listState.animateScrollToItem(0)
        }
        requestWithRetry(
            param = param,
            requestVersion = requestVersion,
            currentStatus = currentStatus,
            filterByIds = filterByIds,
            ids = ids,
            shop = shop,
            billList = billList,
            selectedList = selectedList,
            condition = condition,
            selectedIds = selectedIds,
            loadType = CarsLoadType.Reload,
            hasSearch = hasSearch,
            params = normalizedParams,
            version = version
        )
    } catch (e: Throwable) {
        // Errors are logged and swallowed, so the caller's coroutine keeps running.
        logger.error("[AdjustPriceCars] reload error", e.message ?: "")
    } finally {
        // Only the latest request hides the loader and clears isLoading. A superseded one leaves
        // both to the newer request.
        if (version == getRequestVersion(requestVersion)) {
            Uni.hideLoading()
            setLoading(isLoading, false)
        }
    }
}

private fun reloadWithParams(
    scope: CoroutineScope,
    searchState: MutableState<String>,
    paramState: MutableState<CarsCarParams>,
    selectedListState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    billList: MutableState<List<ShopCar>>,
    currentStatus: String?,
    filterByIds: Boolean,
    ids: List<Any>,
    condition: MutableState<CarsCarCondition?>,
    selectedIds: MutableState<List<Int>>,
    params: CarsCarParams,
    resetSearch: Boolean = true
) {
    val normalizedParams = normalizeCarsFilterDefaults(params)
    // A filter change always restarts at page 1. With resetSearch the search text is dropped too.
    val referenceParams = if (resetSearch) {
        normalizedParams.copy(page = 1, search = "")
    } else {
        normalizedParams.copy(page = 1)
    }
    if (resetSearch) setSearch(searchState, "")
    // Selected filters are synced before the launch, so they update at once rather than after the
    // request.
    syncSelectedList(paramState, selectedListState, referenceParams)
    scope.launch {
        reload(
            listState = listState,
            param = paramState,
            isLoading = isLoading,
            isRefreshing = isRefreshing,
            isLoadingMore = loadingMore,
            requestVersion = requestVersion,
            storeId = storeId,
            shop = shop,
            billList = billList,
            currentStatus = currentStatus,
            filterByIds = filterByIds,
            ids = ids,
            selectedList = selectedListState,
            condition = condition,
            selectedIds = selectedIds,
            scrollToTop = true,
            hasSearch = referenceParams.search.trim().isNotEmpty(),
            params = referenceParams
        )
    }
}
