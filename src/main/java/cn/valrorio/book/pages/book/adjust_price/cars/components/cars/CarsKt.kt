package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import kotlinx.coroutines.delay

// 请求车辆列表，失败时最多尝试 3 次，每次间隔 400ms。
private suspend fun requestWithRetry(
    paramsState: MutableState<CarsCarParams>,
    lastRequestIdState: MutableState<Int>,
    keyword: String,
    withExtraFilters: Boolean,
    extraFilters: List<Any>,
    shopState: MutableState<Shop>,
    rowsState: MutableState<List<ShopCar>>,
    selectedListState: MutableState<List<CarsSelectedFilterItem>>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>,
    loadType: CarsLoadType,
    isSearch: Boolean,
    params: CarsCarParams = paramsState.value,
    requestId: Int = lastRequestIdState.value,
): Boolean {
    val requestParams = params.normalizeCarsFilterDefaults()
    repeat(3) { attemptIndex ->
        val shop = shopState.value
        val filters = if (withExtraFilters) extraFilters else emptyList()
        val rowCount = rowsState.value.size
        // 回包只在本次请求仍为最新一次时才写回列表状态。
        val result = if (isSearch) {
            searchCars(loadType, shop, keyword, requestParams, filters, rowCount) { nextParam, data ->
                if (requestId == lastRequestIdState.value) {
                    // Only pageIndex comes from the response; the other fields keep the normalized
                    // request values.
                    syncSelectedList(paramsState, selectedListState, requestParams.copy(pageIndex = nextParam.pageIndex))
                    val updated = updateCars(loadType, data, rowsState.value, conditionState.value, selectedIdsState.value)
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
        // Pauses only between attempts, so a full failure waits at most 800ms in total.
        if (attemptIndex < 2) {
            delay(400)
        }
    }
    return false
}
