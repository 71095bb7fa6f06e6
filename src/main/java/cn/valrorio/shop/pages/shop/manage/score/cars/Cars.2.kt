package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun unitResult() = Unit

internal fun ignoreSearchChange(ignoredText: String, ignoredMap: Map<String, String>) = Unit

/**
 * A small scroll within the first item, up to 120 px, still counts as the top.
 */
private fun LazyListState.isScrolledPastTop() = firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 120

internal fun LazyListState.isAtLastItem(): Boolean {
    val layoutInfo = layoutInfo
    // An empty list has no visible items, so it never counts as being at the end.
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return false
    return layoutInfo.totalItemsCount > 0 && lastVisible >= layoutInfo.totalItemsCount - 1
}

private fun ScoreCarsState.refreshSelectedList() {
    selectedList = params.toSelectedItems()
}

private fun ScoreCarsState.loadPage(
    scope: CoroutineScope,
    cacheKey: String,
    logger: Logger,
    refresh: Boolean
) {
    val currentShop = shop
    // Without a valid shop a refresh is remembered for later, while a load-more is simply dropped.
    if (currentShop == null || currentShop.storeId <= 0) {
        if (refresh) {
            pendingRefresh = true
        }
        return
    }
    // A refresh requested while any load runs is deferred, not dropped. The finally block replays
    // it after the current request ends, so the newest filters always get fetched.
    if (refresh && (loading || loadingMore)) {
        pendingRefresh = true
        return
    }
    if (!refresh && (loading || loadingMore || lastPage)) return

    val paramsSnapshot = paramsVersion
    val effectiveParams = params.normalizeScoreFilterDefaults()
    if (refresh) {
        loading = true
        loadingMore = false
        pageIndex = 1
    } else {
        loadingMore = true
    }
    val targetPage = if (refresh) 1 else pageIndex + 1
    scope.launch {
        try {
            val page = withContext(Dispatchers.IO) {
                fetchScoreCars(currentShop, requestPage = targetPage, params = effectiveParams, logger = logger)
            }
            // The filters changed while this request was running; drop its result.
            if (paramsSnapshot != paramsVersion) return@launch
            // The page index moves only after a successful fetch, so a failed load-more retries
            // the same page.
            pageIndex = targetPage
            cars = if (refresh) page.list else cars + page.list
            condition = page.condition
            lastPage = page.lastPage
            ScoreCarsCache.setData(
                cacheKey,
                ScoreCarsData(
                    cars = cars,
                    condition = condition,
                    pageIndex = pageIndex,
                    lastPage = lastPage
                )
            )
            refreshSelectedList()
        } finally {
            // This runs on success, on failure, and when a stale result is discarded, so the flags
            // never stay stuck.
            loading = false
            loadingMore = false
            if (pendingRefresh) {
                pendingRefresh = false
                loadPage(scope, cacheKey, logger, refresh = true)
            }
        }
    }
}

private fun ScoreCarsState.reloadWith(
    cacheKey: String,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger,
    newParams: ShopCarQueryParams
) {
    params = newParams.copy(page = 1).normalizeScoreFilterDefaults()
    // Bumping the version makes any request already in flight discard its result when it returns.
    paramsVersion++
    searchText = params.search
    ScoreCarsCache.setParams(cacheKey, params)
    refreshSelectedList()
    scope.launch {
        listState.scrollToItem(0)
    }
    loadPage(scope, cacheKey, logger, refresh = true)
}

private fun ScoreCarsState.resetParams(
    cacheKey: String,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger
) {
    params = ShopCarQueryParams()
    paramsVersion++
    searchText = ""
    ScoreCarsCache.setParams(cacheKey, params)
    refreshSelectedList()
    scope.launch {
        listState.scrollToItem(0)
    }
    loadPage(scope, cacheKey, logger, refresh = true)
}

private fun ScoreCarsState.submitSearch(
    cacheKey: String,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger,
    text: String
) {
    val value = text.trim()
    reloadWith(cacheKey, scope, listState, logger, params.copy(search = value))
}

private fun ScoreCarsState.removeSelected(
    cacheKey: String,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger,
    index: Int
) {
    val selected = params.toSelectedItems()
    // A stale or out-of-range index is ignored.
    if (index !in selected.indices) return
    var newParams = params
    // A type not listed here leaves the params unchanged but still triggers a reload.
    when (selected[index].type) {
        "价格" -> newParams = newParams.copy(price = "不限")
        "内饰" -> newParams = newParams.copy(interior = emptyList())
        "外观" -> newParams = newParams.copy(exterior = emptyList())
        "排序" -> newParams = newParams.copy(sort = "最新上架")
        "排量" -> newParams = newParams.copy(displacement = "不限")
        "类型" -> newParams = newParams.copy(type = emptyList())
        "车龄" -> newParams = newParams.copy(carAge = "全部")
        "公里数" -> newParams = newParams.copy(mileage = "不限")
        "变速箱" -> newParams = newParams.copy(gearbox = "全部")
        "座位数" -> newParams = newParams.copy(seats = emptyList())
        "全部车辆" -> newParams = newParams.copy(vehicleScope = "全部")
        "市场店铺" -> newParams = newParams.copy(marketStores = emptyList())
        "排放标准" -> newParams = newParams.copy(emissionStandard = emptyList())
        "燃料类型" -> newParams = newParams.copy(fuelType = emptyList())
        "车辆品牌" -> newParams = newParams.copy(brands = emptyList())
        "驱动方式" -> newParams = newParams.copy(driveType = emptyList())
    }
    // Removing any chip also clears the search text.
    reloadWith(cacheKey, scope, listState, logger, newParams.copy(search = ""))
}
