package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onBillClick(
    carListState: MutableState<List<ShopCar>>,
    selectedIdsState: MutableState<List<Int>>,
    eventName: String,
    selectedHandler: androidx.compose.runtime.State<(List<Any?>) -> Unit>,
    index: Int
) {
    // An index outside the list, for example one left over after the list was replaced, makes the
    // tap do nothing.
    val car = carList(carListState).getOrNull(index) ?: return
    val carId = adjustCarId(car)
    // Builds a new list with only the tapped row's click flag flipped, so the state receives a new
    // value rather than an in-place change.
    val nextList = carList(carListState).toMutableList().also {
        it[index] = car.copy(click = !car.click)
    }
    setCarList(carListState, nextList)

    // The selection is rebuilt from the whole updated list, not patched. Zero ids are dropped and
    // duplicates are collapsed, keeping list order. For example, clicked ids [5, 0, 5, 7] give [5,
    // 7].
    val selectedIds = carList(carListState)
        .filter { it.click }
        .map { adjustCarId(it) }
        .filter { it != 0 }
        .distinct()
    setSelectedIds(selectedIdsState, selectedIds)

    // A car with id 0 still toggles its click flag and the stored ids are refreshed, but no event
    // is emitted for it.
    if (carId != 0) {
        emitSelectedIds(eventName, selectedIdsState, selectedHandler)
    }
}

internal fun openCarDetails(
    scope: CoroutineScope,
    defaultStatus: String,
    shopState: MutableState<Shop>,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
    storeId: Long,
    car: ShopCar
) {
    Uni.hideKeyboard()

    // A blank sale status on the car falls back to the page default. This is resolved before any
    // async wait, so both paths pass the same value.
    val saleStatus = car.saleStatus.ifBlank { defaultStatus }
    val currentShop = shopValue(shopState)
    // A positive storeId marks the shop as loaded, so the details page opens right away without
    // loading.
    if (currentShop != null && currentShop.storeId > 0) {
        navigatorOf(navigatorState)(
            "pages/shop/car/details/details",
            mapOf(
                "shop" to currentShop,
                "bill" to car,
                "saleStatus" to saleStatus
            )
        )
        return
    }

    // The shop is not ready yet, so load it before navigating.
    scope.launch {
        val ok = ensureShopReady(storeId, shopState)
        val shop = shopValue(shopState)
        // A failed load, or a shop still missing afterwards, shows a toast and does not navigate.
        if (!ok || shop == null) {
            Uni.showFailToast("打开页面失败")
            return@launch
        }
        navigatorOf(navigatorState)(
            "pages/shop/car/details/details",
            mapOf(
                "shop" to shop,
                "bill" to car,
                "saleStatus" to saleStatus
            )
        )
    }
}

private fun onBrandPick(
    eventName: String,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
    carListState: MutableState<List<ShopCar>>
) {
    Uni.hideKeyboard()
    navigatorOf(navigatorState)(
        "pages/common/carsystem/carsystem",
        mapOf("level" to 2, "event" to eventName, "carType" to getCarType(carListState))
    )
}

private fun onFilterPick(
    eventName: String,
    conditionState: MutableState<CarsCarCondition>,
    paramsState: MutableState<CarsCarParams>,
    carListState: MutableState<List<ShopCar>>,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
    focus: String? = null
) {
    Uni.hideKeyboard()
    // The focus key is added only when a non-blank focus is given. Without it the filter page gets
    // just these five keys.
    val params = linkedMapOf<String, Any>(
        "event" to eventName,
        "type" to "店铺",
        "condition" to carCondition(conditionState).toRouteMap(),
        "param" to carParams(paramsState).toRouteMap(),
        "carType" to getCarType(carListState)
    )
    if (!focus.isNullOrBlank()) {
        params["focus"] = focus
    }
    navigatorOf(navigatorState)("pages/book/common/filter/filter", params)
}

private fun onSortClick(
    controller: LabelPickerController,
    paramsState: MutableState<CarsCarParams>,
    scope: CoroutineScope,
    sortState: MutableState<String>,
    selectedFilterState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    storeId: Long,
    shopState: MutableState<Shop>,
    carListState: MutableState<List<ShopCar>>,
    eventName: String,
    flag: Boolean,
    extras: List<Any?>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>
) {
    Uni.hideKeyboard()
    val options = sortOptions()
    val open = controller.open
    open(
        LabelPickerOptions(
            items = options.map { PickerItem(it, it) },
            value = listOf(options.indexOf(carParams(paramsState).sort).takeIf { it >= 0 } ?: 0),
            onResult = { result ->
                result.value.firstOrNull()?.let { sort ->
                    onConfirm(
                        paramsState,
                        scope,
                        sortState,
                        selectedFilterState,
                        listState,
                        refreshState,
                        loadingMoreState,
                        searchingState,
                        pageState,
                        storeId,
                        shopState,
                        carListState,
                        eventName,
                        flag,
                        extras,
                        conditionState,
                        selectedIdsState,
                        "排序",
                        sort
                    )
                }
            }
        )
    )
}

private fun onCarportClick(
    eventName: String,
    conditionState: MutableState<CarsCarCondition>,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
    paramsState: MutableState<CarsCarParams>
) {
    Uni.hideKeyboard()
    val carport = carCondition(conditionState).carport.withAllOption()
    // With no carport entries, even after adding the all option, the selector is not opened.
    if (carport.isEmpty()) return
    navigatorOf(navigatorState)(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择车辆",
            "list" to carport,
            "value" to carParams(paramsState).carport,
            "event" to eventName
        )
    )
}

// True once the last visible item is within two items of the end and no load is running.
internal fun shouldLoadMore(
    listState: LazyListState,
    carListState: MutableState<List<ShopCar>>,
    conditionState: MutableState<CarsCarCondition>,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>
): Boolean {
    val layoutInfo = listState.layoutInfo
    // With nothing laid out, lastVisible is -1 and the check below fails. For example, with 20
    // items, index 18 or 19 being visible triggers a load.
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    return carList(carListState).isNotEmpty() &&
        layoutInfo.totalItemsCount > 0 &&
        lastVisible >= layoutInfo.totalItemsCount - 2 &&
        !carCondition(conditionState).isLastPage &&
        !isRefreshing(refreshState) &&
        !isLoadingMore(loadingMoreState) &&
        !isSearching(searchingState)
}

internal fun onBrandSelected(
    paramsState: MutableState<CarsCarParams>,
    scope: CoroutineScope,
    sortState: MutableState<String>,
    selectedFilterState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    storeId: Long,
    shopState: MutableState<Shop>,
    carListState: MutableState<List<ShopCar>>,
    eventName: String,
    flag: Boolean,
    extras: List<Any?>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>,
    value: Any?
) {
    val parsed = parseBrandSelection(value)
    // A selection with both brand and series blank becomes an empty list rather than one empty
    // entry.
    val brandItems = if (parsed.brand.isBlank() && parsed.series.isBlank()) {
        emptyList()
    } else {
        listOf(parsed)
    }
    onConfirm(
        paramsState,
        scope,
        sortState,
        selectedFilterState,
        listState,
        refreshState,
        loadingMoreState,
        searchingState,
        pageState,
        storeId,
        shopState,
        carListState,
        eventName,
        flag,
        extras,
        conditionState,
        selectedIdsState,
        "车辆品牌",
        brandItems.map { it.toRouteMap() }
    )
}

internal fun onFilterSelected(
    paramsState: MutableState<CarsCarParams>,
    scope: CoroutineScope,
    sortState: MutableState<String>,
    selectedFilterState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    storeId: Long,
    shopState: MutableState<Shop>,
    carListState: MutableState<List<ShopCar>>,
    eventName: String,
    flag: Boolean,
    extras: List<Any?>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>,
    value: Any?
) {
    onFilter(
        paramsState,
        scope,
        sortState,
        selectedFilterState,
        listState,
        refreshState,
        loadingMoreState,
        searchingState,
        pageState,
        storeId,
        shopState,
        carListState,
        eventName,
        flag,
        extras,
        conditionState,
        selectedIdsState,
        value
    )
}

internal fun onAllCarsSelected(
    paramsState: MutableState<CarsCarParams>,
    scope: CoroutineScope,
    sortState: MutableState<String>,
    selectedFilterState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    refreshState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    searchingState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    storeId: Long,
    shopState: MutableState<Shop>,
    carListState: MutableState<List<ShopCar>>,
    eventName: String,
    flag: Boolean,
    extras: List<Any?>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>,
    value: Any?
) {
    val text = value.asSelectorText().trim()
    // Blank or whitespace-only selector text is ignored and nothing is confirmed.
    if (text.isNotBlank()) {
        onConfirm(
            paramsState,
            scope,
            sortState,
            selectedFilterState,
            listState,
            refreshState,
            loadingMoreState,
            searchingState,
            pageState,
            storeId,
            shopState,
            carListState,
            eventName,
            flag,
            extras,
            conditionState,
            selectedIdsState,
            "全部车辆",
            text
        )
    }
}

internal fun DisposableEffectScope.disposableEffect(
    flag: Boolean,
    brandEvent: String,
    filterEvent: String,
    carTypeEvent: String,
    brandState: androidx.compose.runtime.State<(Any?) -> Unit>,
    filterState: androidx.compose.runtime.State<(Any?) -> Unit>,
    carTypeState: androidx.compose.runtime.State<(Any?) -> Unit>
): DisposableEffectResult {
    // When flag is set, no listeners are registered and disposal does nothing.
    if (flag) return onDispose { }

    // Each handler is read from its State when an event arrives, so a handler replaced after
    // subscribing is still the one that runs.
    val brandSub = EventUtil.on(brandEvent) { value ->
        brandHandler(brandState).invoke(value)
    }
    val filterSub = EventUtil.on(filterEvent) { value ->
        filterHandler(filterState).invoke(value)
    }
    val caseTypeSub = EventUtil.on(carTypeEvent) { value ->
        carTypeHandler(carTypeState).invoke(value)
    }

    // Stored sticky values are replayed only after all three listeners are registered. Each value
    // is consumed so it is handled once.
    EventUtil.consumeSticky(brandEvent)?.let { value ->
        brandHandler(brandState).invoke(value)
    }
    EventUtil.consumeSticky(filterEvent)?.let { value ->
        filterHandler(filterState).invoke(value)
    }
    EventUtil.consumeSticky(carTypeEvent)?.let { value ->
        carTypeHandler(carTypeState).invoke(value)
    }

    // Each listener is removed with the token returned when it was registered, so only this
    // effect's subscriptions are removed.
    return onDispose {
        EventUtil.off(brandEvent, brandSub)
        EventUtil.off(filterEvent, filterSub)
        EventUtil.off(carTypeEvent, caseTypeSub)
    }
}

internal fun onPriceFilterClick(
    eventName: String,
    conditionState: MutableState<CarsCarCondition>,
    paramsState: MutableState<CarsCarParams>,
    carListState: MutableState<List<ShopCar>>,
    navigatorState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>
) {
    // Opens the same filter page as the general filter, with focus set to the price section.
    onFilterPick(eventName, conditionState, paramsState, carListState, navigatorState, "价格")
}

internal fun onSearchTextChange(
    searchTextState: MutableState<String>,
    paramsState: MutableState<CarsCarParams>,
    value: String
) {
    // The field keeps the raw text as typed, while the query keyword is stored trimmed.
    setSearchText(searchTextState, value)
    setCarParams(paramsState, carParams(paramsState).copy(keyword = value.trim()))
}
