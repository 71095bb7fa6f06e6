package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

/**
 * Applies one filter change from a single-filter panel and reloads only when the resulting
 * parameters differ from the current ones.
 */
private fun onConfirm(
  paramsState: MutableState<CarsCarParams>,
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any?>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>,
  key: String,
  value: Any?
) {
  Uni.hideKeyboard()
  // Both sides are normalized before comparing, so a value that normalizes back to a default does
  // not count as a change.
  val current = currentParams(paramsState).normalizeCarsFilterDefaults()
  // Keys must match these labels exactly; any other key leaves the parameters unchanged, so
  // nothing reloads.
  val next = when (key) {
    "价格" -> current.copy(price = value.asString(""))
    "内饰" -> current.copy(interior = asStringList(value))
    "外观" -> current.copy(exterior = asStringList(value))
    "排序" -> current.copy(sortOrder = value.asString(""))
    "排量" -> current.copy(displacement = value.asString(""))
    "类型" -> current.copy(vehicleType = asStringList(value))
    "车龄" -> current.copy(carAge = value.asString(""))
    "公里数" -> current.copy(mileage = value.asString(""))
    "变速箱" -> current.copy(gearbox = value.asString(""))
    "座位数" -> current.copy(seatCount = asStringList(value))
    "全部车辆" -> current.copy(allVehicles = value.asString(""))
    "排放标准" -> current.copy(emissionStandard = asStringList(value))
    "燃料类型" -> current.copy(fuelType = asStringList(value))
    "车辆品牌" -> current.copy(brand = parseBrandArray(value))
    "驱动方式" -> current.copy(driveMode = asStringList(value))
    else -> current
  }
  val normalizedNext = next.normalizeCarsFilterDefaults()
  // The equality check skips the reload when the user confirms the same selection again.
  if (normalizedNext != current) {
    reloadWithParams(scope, searchText, paramsState, selectedList, listState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, condition, selectedIds, normalizedNext)
  }
}

/**
 * Replaces the whole filter set from the combined filter panel, building on the normalized current
 * parameters.
 */
private fun onFilter(
  paramsState: MutableState<CarsCarParams>,
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any?>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>,
  value: Any?
) {
  Uni.hideKeyboard()
  val current = currentParams(paramsState).normalizeCarsFilterDefaults()
  val next = toCarsFilterParams(value, current)
  // No reload happens when the panel returns the same parameters.
  if (next != current) {
    reloadWithParams(scope, searchText, paramsState, selectedList, listState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, condition, selectedIds, next)
  }
}

/**
 * A search starts again from default filters, so any filters chosen earlier are dropped rather
 * than combined with the text.
 */
private fun onSearchConfirm(
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  paramsState: MutableState<CarsCarParams>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any?>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>,
  value: String
) {
  Uni.hideKeyboard()
  // Input made only of whitespace trims to an empty string, which is passed below as an empty
  // search.
  val text = value.trim()
  setSearchText(searchText, text)
  val destinationParams = createDefaultParams(text)
  // The chip list is synced before the reload starts, so it shows the new filters while the
  // request runs.
  syncSelectedList(paramsState, selectedList, destinationParams)
  // Unlike the filter handlers, this always reloads, even when the text and parameters did not
  // change.
  scope.launch {
    reload(listState, paramsState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, selectedList, condition, selectedIds, true, text.isNotEmpty(), destinationParams)
  }
}

/**
 * Removing a chip resets only that filter to its default; lists become empty, and sort returns to
 * its default label.
 */
private fun onRemoveSelectedClick(
  paramsState: MutableState<CarsCarParams>,
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any?>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>,
  item: CarsSelectedFilterItem
) {
  val current = currentParams(paramsState).normalizeCarsFilterDefaults()
  // A type not listed here leaves the parameters unchanged, so no reload happens.
  val next = when (item.type) {
    "价格" -> current.copy(price = "不限")
    "内饰" -> current.copy(interior = emptyList())
    "外观" -> current.copy(exterior = emptyList())
    "排序" -> current.copy(sortOrder = "最新上架")
    "排量" -> current.copy(displacement = "不限")
    "类型" -> current.copy(vehicleType = emptyList())
    "车龄" -> current.copy(carAge = "全部")
    "公里数" -> current.copy(mileage = "不限")
    "变速箱" -> current.copy(gearbox = "全部")
    "座位数" -> current.copy(seatCount = emptyList())
    "全部车辆" -> current.copy(allVehicles = "全部")
    "排放标准" -> current.copy(emissionStandard = emptyList())
    "燃料类型" -> current.copy(fuelType = emptyList())
    "车辆品牌" -> current.copy(brand = emptyList())
    "驱动方式" -> current.copy(driveMode = emptyList())
    else -> current
  }
  val normalizedNext = next.normalizeCarsFilterDefaults()
  if (normalizedNext != current) {
    reloadWithParams(scope, searchText, paramsState, selectedList, listState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, condition, selectedIds, normalizedNext)
  }
}

/**
 * Clears both the search text and all filters, then always reloads.
 */
private fun onClearSelectedClick(
  scope: kotlinx.coroutines.CoroutineScope,
  searchText: MutableState<String>,
  paramsState: MutableState<CarsCarParams>,
  selectedList: MutableState<List<CarsSelectedFilterItem>>,
  listState: androidx.compose.foundation.lazy.LazyListState,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  requestVersion: MutableState<Int>,
  storeId: Long,
  shop: MutableState<Shop>,
  billList: MutableState<List<ShopCar>>,
  currentStatus: String,
  filterByIds: Boolean,
  ids: List<Any?>,
  condition: MutableState<CarsCarCondition>,
  selectedIds: MutableState<List<Int>>
) {
  // The search text is cleared first so that the cleared state and the reload both use an empty
  // search.
  setSearchText(searchText, "")
  val destinationParams = clearFilterParams(paramsState, selectedList, "")
  scope.launch {
    // The first flag keeps its default value here.
    reload(listState, paramsState, isLoading, isRefreshing, loadingMore, requestVersion, storeId, shop, billList, currentStatus, filterByIds, ids, selectedList, condition, selectedIds, hasSearch = false, nextParams = destinationParams)
  }
}
