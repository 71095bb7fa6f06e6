/*
 * Loads the adjust-price car list using versioned requests. reloadWithParams resets the page,
 * optionally clears the search, syncs the selected filters and then launches reload. reload
 * increments the shared request version, waits until the shop is ready, may scroll back to the
 * top, and calls requestWithRetry. requestWithRetry asks getCars or searchCars up to three times,
 * and its callbacks write rows and condition back only while their request id still equals the
 * shared version, so late responses from superseded requests are dropped.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlinx.collections.immutable.ImmutableSet

// 请求车辆列表，失败时最多尝试 3 次，每次间隔 400ms。
internal suspend fun requestWithRetry(
    paramsState: MutableState<CarsCarParams>,
    lastRequestIdState: MutableState<Int>,
    keyword: String,
    withExtraFilters: Boolean,
    extraFilters: List<Any>,
    shopState: MutableState<Shop?>,
    rowsState: MutableState<List<ShopCar>>,
    selectedListState: MutableState<List<CarsSelectedFilterItem>>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>,
    loadType: CarsLoadType,
    isSearch: Boolean,
    params: CarsCarParams = paramsState.value,
    requestId: Int = lastRequestIdState.value,
): Boolean {
    // Params are normalized once, before the loop, so every attempt sends the same filters, while
    // the shop, extra filters and row count are re-read on each attempt.
    val requestParams = params.normalizeCarsFilterDefaults()
    repeat(3) { attemptIndex ->
        val shop = shopState.value
        // Extra filters are sent only when withExtraFilters is true; otherwise the request carries
        // an empty list.
        val filters = if (withExtraFilters) extraFilters else emptyList()
        val rowCount = rowsState.value.size
        // 回包只在本次请求仍为最新一次时才写回列表状态。
        val result = if (isSearch) {
            searchCars(loadType, shop, keyword, requestParams, filters, rowCount) { nextParam, data ->
                if (requestId == lastRequestIdState.value) {
                    // The selected-filter list is synced against the request params with the page
                    // index that the callback reports, not the index originally sent.
                    syncSelectedList(paramsState, selectedListState, requestParams.copy(pageIndex = nextParam.pageIndex))
                    val updated = updateCars(loadType, data, rowsState.value, conditionState.value, selectedIdsState.value)
                    // Rows and condition both come from the same updateCars result, so they are
                    // replaced together.
                    rowsState.value = updated.rows
                    conditionState.value = updated.condition
                }
            }
        } else {
            getCars(loadType, shop, keyword, requestParams, filters, rowCount) { nextParam, data ->
                if (requestId == lastRequestIdState.value) {
                    syncSelectedList(paramsState, selectedListState, requestParams.copy(pageIndex = nextParam.pageIndex))
                    val updated = updateCars(loadType, data, rowsState.value, conditionState.value, selectedIdsState.value)
                    rowsState.value = updated.rows
                    conditionState.value = updated.condition
                }
            }
        }
        if (result) {
            return true
        }
        // The wait happens only after the first and second failures, so three failed attempts add
        // about 800ms of waiting and no delay follows the last one.
        if (attemptIndex < 2) {
            delay(400)
        }
    }
    // False is returned only after all three attempts report failure; an exception thrown by
    // getCars or searchCars leaves the loop at once without further attempts.
    return false
}

private val logger = Logger("AdjustPriceCars")

// Reloads the car list. Each call bumps the request version; only the latest request
// clears the loading state when it finishes.
internal suspend fun reload(
    listState: LazyListState,
    param: MutableState<CarsCarParams>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    billList: MutableState<List<ShopCar>>,
    currentStatus: String,
    filterByIds: Boolean,
    ids: List<Any>,
    selectedList: MutableState<List<CarsSelectedFilterItem>>,
    condition: MutableState<CarsCarCondition>,
    selectedIds: MutableState<List<Int>>,
    scrollToTop: Boolean = true,
    hasSearch: Boolean = param.value.search.trim().isNotEmpty(),
    params: CarsCarParams? = null
) {
    // A call is skipped while any load flag is set, unless explicit params are given;
    // reloadWithParams always passes params, so its reloads go ahead even mid-load.
    if ((isLoading.value || isRefreshing.value || isLoadingMore.value) && params == null) return
    val normalizedParams = normalizeCarsFilterDefaults(params ?: param.value)
    // The version is incremented before the shop check, so even a reload that returns early still
    // makes older in-flight callbacks stale.
    requestVersion.value = requestVersion.value + 1
    val version = requestVersion.value
    try {
        // When the shop is not ready the early return still runs the finally block, which hides
        // the loading dialog and clears isLoading if this call is still the latest.
        val ready = ensureShopReady(storeId, shop)
        if (!ready) return
        isLoading.value = true
        isRefreshing.value = false
        isLoadingMore.value = false
        // The loading dialog and scroll happen only when rows exist; with an empty list neither
        // runs.
        if (scrollToTop && billList.value.isNotEmpty()) {
            Uni.showLoading("加载中")
            listState.animateScrollToItem(0)
        }
        // The retry result is ignored; passing version as requestId makes the callbacks compare
        // against this call's version rather than whatever the state holds later.
        requestWithRetry(
            paramsState = param,
            lastRequestIdState = requestVersion,
            keyword = currentStatus,
            withExtraFilters = filterByIds,
            extraFilters = ids,
            shopState = shop,
            rowsState = billList,
            selectedListState = selectedList,
            conditionState = condition,
            selectedIdsState = selectedIds,
            loadType = CarsLoadType.Reload,
            isSearch = hasSearch,
            params = normalizedParams,
            requestId = version
        )
    } catch (e: Throwable) {
        // Catching Throwable also swallows coroutine cancellation, which is logged here and not
        // rethrown.
        logger.error("[AdjustPriceCars] reload error", e.message ?: "")
    } finally {
        // Only the most recent reload hides the dialog and clears isLoading; an older reload that
        // finishes after a newer one started leaves both to the newer call.
        if (version == requestVersion.value) {
            Uni.hideLoading()
            isLoading.value = false
        }
    }
}

/**
 * Applies a new set of filter params and reloads from the first page in a new coroutine on the
 * given scope.
 */
internal fun reloadWithParams(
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
    currentStatus: String,
    filterByIds: Boolean,
    ids: List<Any>,
    condition: MutableState<CarsCarCondition>,
    selectedIds: MutableState<List<Int>>,
    params: CarsCarParams,
    resetSearch: Boolean = true
) {
    val normalizedParams = normalizeCarsFilterDefaults(params)
    // The page is always reset to 1; with resetSearch the search text is also emptied, here and in
    // searchState.
    val referenceParams = if (resetSearch) {
        normalizedParams.copy(pageIndex = 1, search = "")
    } else {
        normalizedParams.copy(pageIndex = 1)
    }
    if (resetSearch) searchState.value = ""
    // The selected-filter list is synced before launching, so it updates at once rather than after
    // the request returns.
    syncSelectedList(paramState, selectedListState, referenceParams)
    scope.launch {
        // Because hasSearch is derived from referenceParams, resetSearch = true always leads to
        // getCars, since the search is empty, while the keyword passed through stays
        // currentStatus.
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

