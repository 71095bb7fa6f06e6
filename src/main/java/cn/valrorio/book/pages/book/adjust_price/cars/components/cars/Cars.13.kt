package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar

// Small readers and writers for the state values the cars screen keeps, plus handler lookups.

private fun readCarsCallback(callback: State<(String, Map<String, Any?>) -> Unit>): (String, Map<String, Any?>) -> Unit {
    // Returns the handler stored at call time, so later replacements of the state are seen only by
    // callers that read again.
    return callback.value
}

private fun setSelectedShop(selectedShop: MutableState<Shop?>, shop: Shop?) {
    selectedShop.value = shop
}

/**
 * Only a write to value is seen by snapshot state; changing the list's contents in place is not
 * such a write, so pass a new list.
 */
private fun setSelectedFilters(selectedFilters: MutableState<MutableList<CarsSelectedFilterItem>>, value: MutableList<CarsSelectedFilterItem>) {
    selectedFilters.value = value
}

private fun setShopCars(shopCars: MutableState<MutableList<ShopCar>>, value: MutableList<ShopCar>) {
    shopCars.value = value
}

private fun setCarCondition(carCondition: MutableState<CarsCarCondition>, value: CarsCarCondition) {
    carCondition.value = value
}

private fun setCarParams(carParams: MutableState<CarsCarParams>, value: CarsCarParams) {
    carParams.value = value
}

private fun setSelectedIds(selectedIds: MutableState<MutableList<Int>>, value: MutableList<Int>) {
    selectedIds.value = value
}

private fun setKeyword(keyword: MutableState<String>, value: String) {
    keyword.value = value
}

private fun setQuery(query: MutableState<String>, value: String) {
    query.value = value
}

/**
 * Reading value inside composition subscribes the caller to later changes.
 */
private fun isFilterVisible(visible: State<Boolean>): Boolean {
    return visible.value
}

private fun readSelectHandler(handler: State<(Any?) -> Unit>): (Any?) -> Unit {
    return handler.value
}

private fun readRemoveHandler(handler: State<(Any?) -> Unit>): (Any?) -> Unit {
    return handler.value
}

private fun readResetHandler(handler: State<(Any?) -> Unit>): (Any?) -> Unit {
    return handler.value
}
