package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.ColorPickerOpenOptions
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShopCarQueryParams
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun shopStoresPageOpenBrandPicker(
    scope: CoroutineScope,
    brandPickerLoading: MutableState<Boolean>,
    shopData: MutableState<Shop?>,
    params: MutableState<ShopCarQueryParams>,
    currentPage: MutableIntState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    carList: MutableState<List<ShopCar>>,
) {
    if (brandPickerLoading.value) return
    val shop = shopData.value ?: return
    // The shop's own user id is used only when positive; otherwise the runtime user id is used. If
    // both are non-positive, no request is sent.
    val userId = shop.uinfo.userId?.takeIf { it > 0 } ?: getUserService().getRuntimeUserId().toInt()
    val storeId = shop.storeId
    if (userId <= 0 || storeId <= 0) return
    // Pages below 1 are sent as page 1, so a state still at page 0 makes a valid request.
    val payload = toStoreRequestBody(params.value, userId, storeId, currentPage.intValue.coerceAtLeast(1))
    // Set before launching so a second tap, arriving before the coroutine starts, is already
    // rejected by the check at the top.
    brandPickerLoading.value = true
    Uni.hideKeyboard()
    Uni.showLoading("加载中...")
    scope.launch {
        try {
            val data = withContext(Dispatchers.IO) {
                // getOrNull turns a failed call into null. That null is reported with a toast
                // below rather than thrown.
                API.openBrandPicker(payload).getOrNull()
            }
            // Drop the result when another store was opened in the meantime.
            val current = shopData.value
            if (current == null || current.storeId != storeId) return@launch
            if (data == null) {
                Uni.showFailToast("获取车型数据失败，请重试")
                return@launch
            }
            onNavigate("pages/common/carsystem/carsystem", mapOf(
                "level" to 2,
                "event" to "search.brand",
                "carType" to shopStoresPageStoreCarType(params, carList),
                "pinpaiList" to data.pinpaiList.toList(),
                "chexiList" to data.chexiList.toList(),
                "chexingList" to data.chexingList.toList(),
            ))
        } finally {
            // The finally block also runs on the early returns above (store switched, no data) and
            // on exceptions, so the flag and the loading overlay are always reset.
            brandPickerLoading.value = false
            Uni.hideLoading()
        }
    }
}

private fun shopStoresPageOpenAskCarSystem(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    preferredPublishType: String,
    selectedPreviewTab: MutableIntState,
    askSellState: MutableState<AskSellState>,
    params: MutableState<ShopCarQueryParams>,
    carList: MutableState<List<ShopCar>>,
) {
    Uni.hideKeyboard()
    // The preview tab is switched to index 1 before leaving the page.
    shopStoresPageSelectPreviewTab(preferredPublishType, selectedPreviewTab, 1)
    onNavigate("pages/common/carsystem/carsystem", mapOf(
        "event" to "stores.carSystem",
        "carSystem" to askSellState.value.carSystem,
        "carBrandId" to askSellState.value.carBrandId,
        "carSeriesId" to askSellState.value.carSeriesId,
        "carId" to askSellState.value.carId,
        "selectCartype" to false,
        "billTypeIndex" to 0,
        "carType" to shopStoresPageStoreCarType(params, carList),
    ))
}

private fun shopStoresPageOpenFirstLicenceDatePicker(
    controller: DatePickerController,
    askSellState: MutableState<AskSellState>,
    preferredPublishType: String,
) {
    Uni.hideKeyboard()
    val now = Calendar.getInstance()
    // Calendar.MONTH is zero-based, so March (index 2) is written as "03", giving "yyyy-MM".
    val currentDate = "${now.get(Calendar.YEAR)}-${(now.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}"
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH,
            value = askSellState.value.firstLicenceDate.ifBlank { currentDate },
            min = "1970-01",
            max = currentDate,
            sortOrder = DatePickerSortOrder.DESC,
            format = "yyyy-MM",
            onConfirm = { result ->
                val date = result.label.trim().ifBlank {
                    // Used only when the label is blank. The first two parts become the date, e.g.
                    // ["2019", "7"] gives "2019-07".
                    val year = result.value.getOrNull(0)?.toIntOrNull()
                    val month = result.value.getOrNull(1)?.toIntOrNull()
                    // Missing, non-numeric or non-positive parts give an empty date, which is
                    // ignored below, so the stored date stays unchanged.
                    if (year != null && month != null && year > 0 && month > 0) {
                        "$year-${month.toString().padStart(2, '0')}"
                    } else {
                        ""
                    }
                }
                if (date.isNotBlank()) {
                    shopStoresPageUpdateAskSellState(preferredPublishType, askSellState, askSellState.value.copy(firstLicenceDate = date))
                }
            },
        )
    )
}

private fun shopStoresPageOpenCarColorPicker(controller: ColorPickerController, askSellState: MutableState<AskSellState>) {
    Uni.hideKeyboard()
    controller.open(ColorPickerOpenOptions(colorType = 2, value = askSellState.value.carColor))
}

private fun shopStoresPageOpenLocationPicker(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    preferredPublishType: String,
    selectedPreviewTab: MutableIntState,
    eventName: String,
    locationText: String,
) {
    Uni.hideKeyboard()
    shopStoresPageSelectPreviewTab(preferredPublishType, selectedPreviewTab, 1)
    onNavigate("pages/common/location/location", mapOf(
        "event" to eventName,
        "location" to locationText.toLocationRouteMap(),
    ))
}

// Also fills in the car location when none has been set yet.
private fun shopStoresPageApplyLicenseAttribution(askSellState: MutableState<AskSellState>, preferredPublishType: String, value: Any?) {
    val location = value.toLocationText()
    // A blank location leaves the state untouched rather than clearing it.
    if (location.isBlank()) return
    // An existing car location is kept; only the attribution area is replaced.
    shopStoresPageUpdateAskSellState(preferredPublishType, askSellState, if (askSellState.value.carLocation.isBlank()) askSellState.value.copy(carAreaName = location, carLocation = location) else askSellState.value.copy(carAreaName = location))
}

private fun shopStoresPageApplyCarLocation(askSellState: MutableState<AskSellState>, preferredPublishType: String, value: Any?) {
    val location = value.toLocationText()
    // A blank location leaves the stored car location unchanged.
    if (location.isBlank()) return
    shopStoresPageUpdateAskSellState(preferredPublishType, askSellState, askSellState.value.copy(carLocation = location))
}

// Subscribes to the search and filter events, replays any sticky payloads that
// arrived before the page was shown, and unsubscribes again on dispose.
private fun DisposableEffectScope.shopStoresPageRegisterEvents(
    params: MutableState<ShopCarQueryParams>,
    preferredPublishType: String,
    carListDataSource: SmoothPagedListDataSource,
    scope: CoroutineScope,
    carList: MutableState<List<ShopCar>>,
    carListLoading: MutableState<Boolean>,
    carListFailed: MutableState<Boolean>,
    carListFinished: MutableState<Boolean>,
    carListRefreshing: MutableState<Boolean>,
    carListLastRefreshSignal: MutableIntState,
    previewListState: LazyListState,
    previewScrollState: ScrollState,
    isOwner: Boolean,
    hasLocationPopupOpened: MutableState<Boolean>,
    hasStartupLocationLoaded: MutableState<Boolean>,
    currentPage: MutableIntState,
    previousScrollPosition: MutableIntState,
    previousPreviewTab: MutableIntState,
    currentPreviewTab: MutableIntState,
    lastReturnShakeTime: MutableLongState,
    lastRouteTransitionTime: MutableLongState,
    routeTransitionState: MutableState<Boolean>,
): DisposableEffectResult {
    val marketsListener = EventUtil.on("search.markets") { payload ->
        shopStoresPageOnMarketsEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }
    val brandListener = EventUtil.on("search.brand") { payload ->
        shopStoresPageOnBrandEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }
    val filterListener = EventUtil.on("stores.filter") { payload ->
        shopStoresPageOnFilterEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }
    val carportListener = EventUtil.on("stores.carport") { payload ->
        shopStoresPageOnCarportEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }
    val sortListener = EventUtil.on("stores.sort") { payload ->
        shopStoresPageOnSortEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }

    // Shares the long state list with every replay branch; only the next query params differ.
    fun reload(nextParams: ShopCarQueryParams) {
        shopStoresPageReloadCars(
            preferredPublishType, carListDataSource, scope, params, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, nextParams,
        )
    }

    // Listeners are registered first so that events emitted from now on reach them. This loop
    // applies payloads that were posted earlier. consumeSticky removes each payload, so it is
    // replayed at most once.
    for (eventName in listOf("search.markets", "search.brand", "stores.filter", "stores.carport", "stores.sort")) {
        val payload = EventUtil.consumeSticky(eventName) ?: continue
        // Every replayed filter clears the keyword search before reloading, so the list reflects
        // the filter alone.
        when (eventName) {
            "search.markets" -> reload(params.value.copy(keywords = "", marketIds = payload.toMarketIds()))
            "search.brand" -> {
                val selection = payload.toBrandSelection()
                // A payload with both brand and series blank clears the brand filter instead of
                // adding an empty selection.
                val selections = if (selection.brand.isBlank() && selection.series.isBlank()) emptyList() else listOf(selection)
                reload(params.value.copy(keywords = "", brandSelections = selections))
            }
            "stores.filter" -> reload(toStoreFilterParams(payload, params.value).copy(keywords = ""))
            "stores.carport" -> reload(params.value.copy(keywords = "", carType = payload.asString("全部")))
            "stores.sort" -> reload(params.value.copy(keywords = "", sort = payload.asString("最新上架")))
        }
    }

    val returnShakeListener = EventUtil.on("minishop-returnShake") { payload ->
        shopStoresPageOnReturnShake(lastReturnShakeTime, payload)
    }
    val routeTransitionListener = EventUtil.on("main.routeTransition.finished") { payload ->
        shopStoresPageOnRouteTransitionFinished(lastRouteTransitionTime, routeTransitionState, payload)
    }
    // Every listener registered above must be removed here. Otherwise its handler keeps reloading
    // and mutating the state of a disposed page.
    return onDispose {
        EventUtil.off(marketsListener)
        EventUtil.off(brandListener)
        EventUtil.off(filterListener)
        EventUtil.off(carportListener)
        EventUtil.off(sortListener)
        EventUtil.off(returnShakeListener)
        EventUtil.off(routeTransitionListener)
    }
}
