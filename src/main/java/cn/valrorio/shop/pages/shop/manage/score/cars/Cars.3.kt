package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun openDetails(
    scope: CoroutineScope,
    state: ScoreCarsState,
    navigate: (String, Map<String, Any>) -> Unit,
    item: ScoreCarItem,
) {
    scope.launch {
        // A shop loaded on the IO dispatcher wins; the page's current shop is used only when
        // loading yields null.
        val shop = withContext(Dispatchers.IO) { loadShop() } ?: state.shop
        val car = item.car.toRouteMap()
        val sbId = item.car.sbId
        val billId = item.car.billId
        // Navigation needs both a shop and a positive sbId; anything else shows a toast instead.
        if (shop != null && sbId > 0) {
            navigate(
                "pages/shop/car/details/details",
                mapOf(
                    "shop" to shop,
                    "bill" to car,
                    "sbId" to sbId,
                    "billId" to billId,
                    "storeId" to shop.storeId,
                    "saleStatus" to "库存",
                ),
            )
        } else {
            Uni.showFailToast("车辆参数错误")
        }
    }
}

private fun openScoreEdit(
    state: ScoreCarsState,
    scope: CoroutineScope,
    navigate: (String, Map<String, Any>) -> Unit,
    logger: Logger,
    item: ScoreCarItem,
) {
    val shop = state.shop ?: run {
        Uni.showFailToast("店铺参数错误")
        return
    }
    // Market shops return silently here, with no toast.
    if (shop.market) return
    val sbId = item.car.sbId
    if (sbId <= 0) {
        Uni.showFailToast("车辆参数错误")
        return
    }
    scope.launch {
        Uni.showLoading("加载中")
        // Any exception from the request is logged and replaced by an empty map, so a failure ends
        // at the response-code check below instead of escaping the coroutine.
        val response = runCatching {
            withContext(Dispatchers.IO) {
                scoreEditResponse(shop, item)
            }
        }.getOrElse { error ->
            logger.error("[ScoreCarsPage] openScoreEdit failed", error.message)
            emptyMap()
        }
        // The spinner is hidden before any early return, so it closes on every path after the
        // request.
        Uni.hideLoading()
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMsg("网络异常，请稍后再试"))
            return@launch
        }
        val data = response.mapValue("data") ?: run {
            Uni.showFailToast("数据异常，请稍后再试")
            return@launch
        }
        val from = data.mapValue("from")
        // "showTip" takes precedence over "show", and both missing counts as allowed; the check
        // applies only when "from" is present.
        if (from != null && !from["showTip"].asBoolean(from["show"].asBoolean(true))) {
            Uni.showToast("您不是此车辆账本内成员，无法修改")
            return@launch
        }
        // Ids missing from the response fall back to the tapped list item's ids.
        val billId = data["billId"].asLong(item.car.billId.toLong())
        val editedSbId = data["sbId"].asLong(sbId.toLong())
        // The same billId is passed as both "billId" and "id".
        navigate(
            "pages/book/car/create/create",
            mapOf(
                "title" to "修改车辆",
                "bill" to data,
                "billId" to billId,
                "id" to billId,
                "sbId" to editedSbId,
                "storeId" to shop.storeId,
                "saleStatus" to "库存",
                "goHome" to false,
            ),
        )
    }
}

private fun scrollPositionA(listState: LazyListState): Pair<Int, Int> =
    listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset

private fun scrollPositionB(listState: LazyListState): Pair<Int, Int> =
    listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset

private fun DisposableEffectScope.bindShopEvents(
    marketsEvent: String,
    brandEvent: String,
    allEvent: String,
    newestEvent: String,
    filterEvent: String,
    state: ScoreCarsState,
    event: String,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger,
): DisposableEffectResult {
    // Listeners are registered before the sticky payloads are replayed, and each returned handle
    // is kept so onDispose can remove exactly that listener.
    val marketsOff = EventUtil.on(marketsEvent) { payload -> handleMarkets(state, event, scope, listState, logger, payload) }
    val brandOff = EventUtil.on(brandEvent) { payload -> handleBrand(state, event, scope, listState, logger, payload) }
    val allOff = EventUtil.on(allEvent) { payload -> handleAll(state, event, scope, listState, logger, payload) }
    val newestOff = EventUtil.on(newestEvent) { payload -> handleNewest(state, event, scope, listState, logger, payload) }
    val filterOff = EventUtil.on(filterEvent) { payload -> handleFilter(state, event, scope, listState, logger, payload) }
    val resetOff = EventUtil.on("resetShopParams") { payload -> handleReset(state, payload) }

    // Apply selections that were posted before the listeners were registered.
    listOf(marketsEvent, brandEvent, allEvent, newestEvent, filterEvent).forEach { action ->
        EventUtil.consumeSticky(action)?.let { payload ->
            when (action) {
                marketsEvent -> handleMarkets(state, event, scope, listState, logger, payload)
                brandEvent -> handleBrand(state, event, scope, listState, logger, payload)
                allEvent -> handleAll(state, event, scope, listState, logger, payload)
                newestEvent -> handleNewest(state, event, scope, listState, logger, payload)
                filterEvent -> handleFilter(state, event, scope, listState, logger, payload)
                else -> {}
            }
        }
    }

    // All six listeners, including "resetShopParams", are removed when the effect leaves
    // composition.
    return onDispose {
        EventUtil.off(marketsEvent, marketsOff)
        EventUtil.off(brandEvent, brandOff)
        EventUtil.off(allEvent, allOff)
        EventUtil.off(newestEvent, newestOff)
        EventUtil.off(filterEvent, filterOff)
        EventUtil.off("resetShopParams", resetOff)
    }
}

/**
 * Every selection handler clears the keyword, so a search term never combines with a picked
 * filter.
 */
private fun handleMarkets(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    reloadWith(
        state,
        event,
        scope,
        listState,
        logger,
        state.params.copy(
            keyword = "",
            markets = payload.toMarketIds(),
        ),
    )
}

private fun handleBrand(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    val selection = payload.toBrandSelection()
    // Blank brand and blank series together mean no brand filter, giving an empty list rather than
    // a blank entry.
    val brands = if (selection.brand.isBlank() && selection.series.isBlank()) emptyList() else listOf(selection)
    reloadWith(
        state,
        event,
        scope,
        listState,
        logger,
        state.params.copy(
            keyword = "",
            brands = brands,
        ),
    )
}

private fun handleAll(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    reloadWith(
        state,
        event,
        scope,
        listState,
        logger,
        state.params.copy(
            keyword = "",
            statusText = payload.asFilterText("全部"),
        ),
    )
}

private fun handleNewest(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    reloadWith(
        state,
        event,
        scope,
        listState,
        logger,
        state.params.copy(
            keyword = "",
            dateText = payload.asFilterText("最新上架"),
        ),
    )
}

/**
 * The filter payload is merged onto the current params, then the keyword is cleared like the other
 * selections.
 */
private fun handleFilter(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    reloadWith(
        state,
        event,
        scope,
        listState,
        logger,
        payload.toFilterParams(state.params).copy(keyword = ""),
    )
}

/**
 * The payload is ignored; a reset only refreshes the selected list.
 */
private fun handleReset(state: ScoreCarsState, payload: Any?) {
    refreshSelectedList(state)
}

/**
 * Typing only stores the text; the list reloads on submit.
 */
private fun onSearchTextChange(state: ScoreCarsState, value: String) {
    state.searchText = value
}

private fun onSearchSubmitA(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, text: String) {
    submitSearch(state, event, scope, listState, logger, text)
}

private fun onSearchSubmitB(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, text: String) {
    submitSearch(state, event, scope, listState, logger, text)
}

/**
 * With no shop loaded, 0 is sent as the shop id.
 */
private fun openMarkets(navigate: (String, Map<String, Any>) -> Unit, event: String, state: ScoreCarsState) {
    navigate(
        "pages/book/common/markets/markets",
        mapOf(
            "event" to event,
            "shopId" to (state.shop?.storeId ?: 0),
            "markets" to state.params.markets,
        ),
    )
}

private fun openCarSystem(navigate: (String, Map<String, Any>) -> Unit, event: String, state: ScoreCarsState) {
    navigate(
        "pages/common/carsystem/carsystem",
        mapOf(
            "level" to 2,
            "event" to event,
            "carType" to state.cars.carTypeText(),
        ),
    )
}
