package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.shopService
import cn.valrorio.shop.services.ShopCarListResult
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.shopSoldCarService
import cn.valrorio.shop.services.shopStockCarService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class ShopCarsState {
    var cars by mutableStateOf<List<Map<String, Any?>>>(emptyList())
    var loading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var pageNum by mutableStateOf(0)
    /**
     * Starts true so loadNextPage does nothing until a first page has set it.
     */
    var lastPage by mutableStateOf(true)
    var totalCount by mutableStateOf(0)
    var carportCount by mutableStateOf(0)
    var condition by mutableStateOf(ShopCarsCondition())
    var params by mutableStateOf(ShopCarQueryParams())
    var searchText by mutableStateOf("")
    var selectedList by mutableStateOf<List<ShopFilterSelectedItem>>(emptyList())
    var openDrawer by mutableStateOf(false)
    var openSearch by mutableStateOf(false)
    var openCbWebView by mutableStateOf(false)
    var openCbResultList by mutableStateOf(false)
    var cbVinParams by mutableStateOf<Map<String, Any?>>(emptyMap())
    var cbLoading by mutableStateOf(false)
    var cbTimeoutJob by mutableStateOf<Job?>(null)
    var loadRequestVersion by mutableStateOf(0)
    var boundShopId by mutableStateOf(0L)
    var boundStatus by mutableStateOf("")

    /**
     * The component's bound shop and status must match, and so must the store currently selected
     * in shopService.
     */
    fun isBound(status: String, shopId: Long): Boolean {
        return boundShopId == shopId && boundStatus == status && shopService.storeId == shopId
    }
}

private fun removeSelected(state: ShopCarsState, status: String, shopId: Long, index: Int) {
    // With no cached chips, the list is rebuilt from params so the index matches what is shown.
    val list = state.selectedList.ifEmpty { toShopFilterSelectedList(state.params) }
    if (index !in list.indices) return

    var next = state.params

    // Each chip resets only its own field to the default. An unknown type leaves params unchanged,
    // but the list still reloads.
    when (list[index].type) {
        "全部车辆" -> next = next.copy(vehicleScope = "全部")
        "车辆品牌" -> next = next.copy(brands = emptyList())
        "价格" -> next = next.copy(price = "不限")
        "车龄" -> next = next.copy(carAge = "全部")
        "公里数" -> next = next.copy(mileage = "不限")
        "市场店铺" -> next = next.copy(store = emptyList())
        "驱动方式" -> next = next.copy(driveType = emptyList())
        "变速箱" -> next = next.copy(gearbox = "全部")
        "排量" -> next = next.copy(displacement = "不限")
        "排放标准" -> next = next.copy(emissionStandard = emptyList())
        "排序" -> next = next.copy(sortBy = "最新上架")
        "燃料类型" -> next = next.copy(fuelType = emptyList())
        "类型" -> next = next.copy(carType = emptyList())
        "座位数" -> next = next.copy(seatCount = emptyList())
        "外观" -> next = next.copy(exterior = emptyList())
        "内饰" -> next = next.copy(interior = emptyList())
    }

    reloadWithParams(state, status, shopId, next)
}

private fun clearSelected(
    state: ShopCarsState,
    status: String,
    shopId: Long,
    scope: CoroutineScope,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
) {
    resetParams(status, shopId)
    val next = ShopCarQueryParams()
    state.params = next
    state.searchText = ""
    state.selectedList = emptyList()
    loadFirstPage(state, shopId, scope, status, onCount, listState, reset = true, params = next, syncSelection = true)
}

private fun submitSearch(
    state: ShopCarsState,
    status: String,
    shopId: Long,
    scope: CoroutineScope,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
    text: String,
) {
    val nextKeyword = text.trim()
    state.searchText = nextKeyword
    // A new keyword always restarts at page 1.
    val next = state.params.copy(keyword = nextKeyword, pageNum = 1)
    updateParams(status, shopId, next)
    syncSelectedList(state, next)
    loadFirstPage(state, shopId, scope, status, onCount, listState, reset = true, params = next, syncSelection = true)
}

private fun handleVinSearch(
    state: ShopCarsState,
    status: String,
    shopId: Long,
    scope: CoroutineScope,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
    value: Any?,
) {
    val map = value.asMap()
    val keyword = map?.get("keyword").asString().trim()
    // A blank keyword is ignored and leaves the current filters untouched.
    if (keyword.isBlank()) return

    // The stored params must be reset before currentParams is read, so the VIN search starts from
    // defaults and keeps only the keyword.
    resetParams(status, shopId)
    val next =
        normalizeShopFilterDefaults(currentParams(status, shopId)).copy(
            keyword = keyword,
            pageNum = 1,
        )

    state.searchText = keyword
    state.params = next
    state.selectedList = emptyList()
    updateParams(status, shopId, next)
    syncSelectedList(state, next)
    loadFirstPage(state, shopId, scope, status, onCount, listState, reset = true, params = next, syncSelection = true)
}

private fun loadNextPage(
    state: ShopCarsState,
    shopId: Long,
    scope: CoroutineScope,
    status: String,
    onCount: (Long, Int) -> Unit,
) {
    // Only one page load runs at a time. Nothing loads after the last page or without a valid shop
    // id.
    if (state.loading || state.loadingMore || state.lastPage || shopId <= 0L) return
    prepareService(status, shopId)
    // Read the version before launching so the check after the request compares against the state
    // at the moment it began.
    val requestVersion = state.loadRequestVersion
    state.loadingMore = true
    scope.launch {
        try {
            val next = state.pageNum + 1
            val params = normalizeShopFilterDefaults(state.params).copy(pageNum = next)
            val result =
                withContext(Dispatchers.IO) {
                    loadNextPageResult(status, shopId, next, params)
                }
            // Drop the result if the shop or status changed while it was loading, or if a newer
            // load changed loadRequestVersion. Otherwise old rows would mix into the current list.
            if (!state.isBound(status, shopId) || requestVersion != state.loadRequestVersion) return@launch
            if (result.success) {
                // The page number and params are stored only on success. A failed page keeps the
                // old pageNum, so the next call asks for the same page again.
                state.pageNum = next
                state.params = params
                state.cars = state.cars + result.list
                state.condition = result.condition
                // A non-positive server total falls back to the loaded row count. For example,
                // totals 0 with 40 cars loaded gives 40.
                state.totalCount = result.condition.totals.takeIf { it > 0 } ?: state.cars.size
                state.carportCount = result.condition.carport.size
                state.lastPage = result.lastPage
                onCount(shopId, state.totalCount)
            }
        } finally {
            // Only the request still bound to this shop and status may clear the flag.
            if (requestVersion == state.loadRequestVersion && state.boundShopId == shopId && state.boundStatus == status) {
                state.loadingMore = false
            }
        }
    }
}

private suspend fun requestCarsPage(
    status: String,
    shopId: Long,
    pageNum: Int,
    pageSize: Int,
    params: ShopCarQueryParams,
): ShopCarListResult =
    withContext(Dispatchers.IO) {
        // Every status other than "库存" is read from the sold-car service.
        if (status == "库存") {
            shopStockCarService.getList(shopId, pageNum, pageSize, params)
        } else {
            shopSoldCarService.getList(shopId, pageNum, pageSize, params)
        }
    }
