package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShopCarQueryParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private val defaultPriceRateOptions = listOf(
    "不限", "4万以内", "4-6万", "6-9万", "9-20万", "20-31万", "31-42万", "42万以上"
)

internal fun openCarDetails(state: ShopCarsState, saleStatus: String, scope: kotlinx.coroutines.CoroutineScope, listState: LazyListState, onNavigate: (String, Map<String, Any>?) -> Unit, car: ShopCar) {
    // A nonzero request id means a details navigation is already in flight, so further taps are
    // ignored until it is cleared.
    if (state.navigationTransitionRequestId != 0L) return
    saveScrollPosition(state, listState)
    state.detailsReturnItemIndex = state.firstVisibleItemIndex
    state.detailsReturnItemOffset = state.firstVisibleItemScrollOffset
    // The return position is recorded before the async load so it exists even if navigation
    // completes quickly. Both failure paths reset this flag so no stale position gets restored.
    state.hasPendingDetailsReturnPosition = true
    val pressedKey = car.shakeKey(saleStatus)
    // Each tap gets its own id. The coroutine compares it later to detect that a newer or cleared
    // request has replaced this one.
    val transitionRequestId = System.nanoTime()
    state.pendingShakeKey = pressedKey
    state.navigationPressedKey = pressedKey
    state.navigationTransitionRequestId = transitionRequestId
    scope.launch {
        try {
            // The shop is loaded off the main thread before navigating. Any exception here ends in
            // the failure toast.
            val shop = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { loadShop() }
            // Let two frames pass so the pressed state is drawn before navigating.
            withFrameNanos {}
            withFrameNanos {}
            // Another tap or a clear may have changed the id during the load and the frame waits.
            // In that case this request is dropped.
            if (state.navigationTransitionRequestId != transitionRequestId) return@launch
            // The list can scroll while the shop loads, so the position is captured again just
            // before leaving.
            saveScrollPosition(state, listState)
            state.detailsReturnItemIndex = state.firstVisibleItemIndex
            state.detailsReturnItemOffset = state.firstVisibleItemScrollOffset
            onNavigate(
                "pages/shop/car/details/details",
                mapOf(
                    "shop" to shop,
                    "bill" to car.toRouteJson(),
                    "saleStatus" to saleStatus,
                    "__routeTransitionRequestId" to transitionRequestId
                )
            )
        } catch (ex: CancellationException) {
            clearNavigationPress(state, transitionRequestId)
            state.hasPendingDetailsReturnPosition = false
            // Cancellation is rethrown after cleanup so the coroutine still ends as cancelled.
            throw ex
        } catch (_: Exception) {
            clearNavigationPress(state, transitionRequestId)
            state.hasPendingDetailsReturnPosition = false
            Uni.showFailToast("获取车辆详情失败")
        }
    }
}

/**
 * Options are trimmed, blanks removed and duplicates dropped. For example, [" 4万以内", "4万以内", ""]
 * becomes ["4万以内"]. Unknown keys yield an empty list.
 */
private fun getConditionList(state: ShopCarsState, key: String): List<String> =
    when (key) {
        "priceRate" -> state.condition.priceRate
        "carAge" -> state.condition.carAge
        "driveMode" -> state.condition.driveMode
        "environmentalStandard" -> state.condition.environmentalStandard
        "zuowei" -> state.condition.zuowei
        "gearbox" -> state.condition.gearbox
        "fuel" -> state.condition.fuel
        "outColor" -> state.condition.outColor
        "vehicleMileage" -> state.condition.vehicleMileage
        "carport" -> state.condition.carport
        "cartype" -> state.condition.cartype
        "innerColor" -> state.condition.innerColor
        "displacement" -> state.condition.displacement
        else -> emptyList()
    }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .let { options -> if (key == "priceRate" && options.isEmpty()) defaultPriceRateOptions else options }

/**
 * The first non-blank selected car type wins. Otherwise the most common type among the loaded cars
 * is used, and with no cars it is "私家车".
 */
private fun getCarType(state: ShopCarsState): String =
    state.params.cartype.firstOrNull { it.isNotBlank() }?.toCarSystemTemplateType()
        ?: state.cars.takeIf { it.isNotEmpty() }
            ?.groupingBy { it.carType.toCarSystemTemplateType() }
            ?.eachCount()
            ?.maxByOrNull { it.value }
            ?.key
        ?: "私家车"

// Reloads from the first page with the given params.
private fun applyFilterAndReload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, params: ShopCarQueryParams) {
    // Any filter change starts again from page 1, because earlier pages no longer match.
    reloadWithParams(state, saleStatus, transitionRequestId, params.copy(page = 1), reset = true)
}

private fun onFilterPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    applyFilterAndReload(state, saleStatus, transitionRequestId, payload.toShopFilterParams(activeParams(state, saleStatus, transitionRequestId)))
}

private fun onBrandPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    applyFilterAndReload(
        state,
        saleStatus,
        transitionRequestId,
        activeParams(state, saleStatus, transitionRequestId).copy(listCarBrandFilter = payload.toShopBrandSelections())
    )
}

private fun onMarketPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    applyFilterAndReload(
        state,
        saleStatus,
        transitionRequestId,
        activeParams(state, saleStatus, transitionRequestId).copy(marketIds = payload.toMarketIds())
    )
}

private fun onSortPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    // A blank payload falls back to the default sort.
    val next = (payload.asString().trim().ifBlank { "最新上架" })
    applyFilterAndReload(state, saleStatus, transitionRequestId, activeParams(state, saleStatus, transitionRequestId).copy(carSortType = next))
}

private fun onPricePayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    val next = payload.asString().trim().ifBlank { "不限" }
    applyFilterAndReload(state, saleStatus, transitionRequestId, activeParams(state, saleStatus, transitionRequestId).copy(priceRate = next))
}

private fun onCarportPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    val next = payload.asString().trim().ifBlank { "全部" }
    applyFilterAndReload(state, saleStatus, transitionRequestId, activeParams(state, saleStatus, transitionRequestId).copy(carport = next))
}

private fun openFilterPage(
    onNavigate: (String, Map<String, Any>?) -> Unit,
    state: ShopCarsState,
    saleStatus: String,
    transitionRequestId: Long,
    returnKey: String,
    focus: String = ""
) {
    val params = activeParams(state, saleStatus, transitionRequestId)
    // The callback is registered before navigating so the filter page's result can be applied to
    // this request.
    val eventKey = registerReturnCallback(returnKey, state, "filter") { payload ->
        onFilterPayload(state, saleStatus, transitionRequestId, payload)
    }
    onNavigate(
        "pages/book/common/filter/filter",
        buildMap {
            put("event", eventKey)
            put("type", "店铺")
            put("condition", state.condition.toRouteMap())
            put("param", params.toRouteMap())
            put("saleStatus", saleStatus)
            put("carType", getCarType(state))
            if (focus.isNotBlank()) put("focus", focus)
        }
    )
}
