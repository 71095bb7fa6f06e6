package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger

// Shop resolution, selected-id list handling, car type counting and filter
// syncing. The members below are declared elsewhere in this file and used here:
//
// internal fun normalizeCarsFilterDefaults(params: CarsCarParams): CarsCarParams
// internal fun toCarsSelectedFilterList(params: CarsCarParams): List<CarsSelectedFilterItem>
// internal fun adjustCarId(car: ShopCar): Int
// internal fun readIdsListener(state: State<(List<Any>) -> Unit>): (List<Any>) -> Unit
// internal fun setShop(state: MutableState<Shop>, shop: Shop)
// internal fun setSelectedFilterList(state: MutableState<List<CarsSelectedFilterItem>>, list: List<CarsSelectedFilterItem>)
// internal fun setCarParams(state: MutableState<CarsCarParams>, params: CarsCarParams)
private val logger = Logger("AdjustPriceCars")

private fun getShop(state: MutableState<Shop>): Shop = state.value

private fun getSelectedFilterList(state: MutableState<List<CarsSelectedFilterItem>>): List<CarsSelectedFilterItem> = state.value

private fun getPanelExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getReady(state: MutableState<Boolean>): Boolean = state.value

private fun setReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShopCars(state: MutableState<List<ShopCar>>): List<ShopCar> = state.value

private fun getCarCondition(state: MutableState<CarsCarCondition>): CarsCarCondition = state.value

private fun getCarParams(state: MutableState<CarsCarParams>): CarsCarParams = state.value

private fun getSelectedIds(state: MutableState<List<Int>>): List<Int> = state.value

private fun getFilterKeyword(state: MutableState<String>): String = state.value

private fun getFilterTitle(state: MutableState<String>): String = state.value

private fun getSelectedCount(state: MutableState<Int>): Int = state.value

private fun setSelectedCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private suspend fun resolveTargetShop(shopId: Long): Shop? {
    // A shopId of zero or less skips the lookup. A shop without a positive storeId falls back to
    // the default shop.
    if (shopId > 0) {
        val specifiedShop = shopService.getShopById(shopId)
        if (specifiedShop != null && specifiedShop.storeId > 0) {
            return specifiedShop
        }
    }
    return shopService.getShop()
}

private suspend fun ensureShopReady(shopId: Long, shopState: MutableState<Shop>): Boolean {
    // With no logged-in user this returns false and leaves the shop state unchanged.
    if (userService.getUser().userId <= 0) {
        return false
    }
    // A lookup failure is logged and treated as not ready, and the shop state keeps its previous
    // value.
    val result = runCatching { resolveTargetShop(shopId) }
        .onFailure { error ->
            logger.error("[AdjustPriceCars] resolve shop error", error.message ?: "")
        }
    result.getOrNull()?.takeIf { it.storeId > 0 }?.let { resolved ->
        setShop(shopState, resolved)
    }
    // True exactly when a shop with a positive storeId was just stored.
    return result.getOrNull()?.takeIf { it.storeId > 0 } != null
}

private fun applySelectedIds(
    shopCarState: MutableState<List<ShopCar>>,
    selectedIdsState: MutableState<List<Int>>,
    cars: List<ShopCar> = getShopCars(shopCarState)
): List<ShopCar> {
    if (cars.isEmpty()) return cars
    // Returns new copies without writing shopCarState. The flag is recomputed from the ids, so
    // cars no longer listed are deselected.
    return cars.map { car ->
        car.copy(isAdjustPriceSelected = getSelectedIds(selectedIdsState).contains(adjustCarId(car)))
    }
}

private fun emitSelectedIds(
    type: String,
    selectedIdsState: MutableState<List<Int>>,
    onSelectedIdsChange: State<(List<Any>) -> Unit>
) {
    // The listener and the event receive the same copied list.
    val clickedIds = getSelectedIds(selectedIdsState).toList()
    readIdsListener(onSelectedIdsChange).invoke(clickedIds)
    EventUtil.fire("adjustPrice-ids", mapOf("type" to type, "list" to clickedIds))
}

// 返回数量最多的车辆类型
private fun getCarType(shopCars: MutableState<List<ShopCar>>): String {
    var privateCarCount = 0
    var truckCount = 0
    var motorcycleCount = 0
    // Any carType other than the two named values counts as a private car.
    getShopCars(shopCars).forEach { car ->
        when (car.carType) {
            "卡车货车" -> truckCount++
            "摩托车" -> motorcycleCount++
            else -> privateCarCount++
        }
    }
    // Picks the most common type. Ties keep the type checked first, so private cars win ties with
    // trucks, and the leader wins ties with motorcycles. For example, 3 private, 3 trucks and 4
    // motorcycles gives motorcycles.
    var carType = "私家车"
    if (privateCarCount < truckCount) {
        carType = "卡车货车"
        // privateCarCount now holds the leading count, so the motorcycle check compares against
        // the current leader.
        privateCarCount = truckCount
    }
    if (privateCarCount < motorcycleCount) {
        carType = "摩托车"
    }
    return carType
}

private fun syncSelectedList(
    carParams: MutableState<CarsCarParams>,
    selectedFilterList: MutableState<List<CarsSelectedFilterItem>>,
    params: CarsCarParams
) {
    // Normalize first so the stored params and the filter list come from the same values.
    val normalizedParams = normalizeCarsFilterDefaults(params)
    setCarParams(carParams, normalizedParams)
    setSelectedFilterList(selectedFilterList, toCarsSelectedFilterList(normalizedParams))
}

private fun ignoreList(value: List<Any>) = Unit

private fun ignoreEntry(key: String, value: Map<*, *>) = Unit
