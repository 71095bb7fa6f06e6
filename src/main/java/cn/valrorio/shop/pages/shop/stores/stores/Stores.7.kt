package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.CoroutineScope

private fun shopStoresPageLambda132Lambda131Lambda121(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // Starts from the current query params and replaces only the market ids; the search keyword is
    // cleared so the reload is not narrowed by an old search.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params)
.copy(searchKeyword = "", marketIds = navigationToken.toMarketIds()),
)
}

private fun shopStoresPageLambda132Lambda131Lambda122(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // A selection with both brand and series blank becomes an empty list, which clears the brand
    // filter instead of sending a blank entry.
    val selections = navigationToken.toBrandSelection().let {
        if (it.brand.isBlank() && it.series.isBlank()) emptyList() else listOf(it)
    }
    // Starts from the current query params and replaces only the brand and series list; the search
    // keyword is cleared as well.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params)
.copy(searchKeyword = "", brandSeriesList = selections),
)
}

private fun shopStoresPageLambda132Lambda131Lambda123(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // The token builds the new params on top of the current ones; the search keyword is then
    // cleared whatever the token held.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
navigationToken.toStoreFilterParams(cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params))
.copy(searchKeyword = ""),
)
}

private fun shopStoresPageLambda132Lambda131Lambda124(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // Replaces only the first registration label, with "全部" as the default; the search keyword is
    // cleared.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params).copy(
searchKeyword = "",
firstRegistrationTimeLabel = navigationToken.asString("全部"),
),
)
}

private fun shopStoresPageLambda132Lambda131Lambda125(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // Replaces only the sell sort mode, with "最新上架" as the default; the search keyword is cleared.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params).copy(
searchKeyword = "",
sellSortMode = navigationToken.asString("最新上架"),
),
)
}

private fun shopStoresPageLambda132Lambda131Lambda128(
    lastAskSellCloseClearAt: MutableLongState,
    navigationToken: Any?,
): Unit {
    // The token is ignored; only the time of the call is recorded as the clear timestamp.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda91(
lastAskSellCloseClearAt,
System.currentTimeMillis(),
)
}

private fun shopStoresPageLambda132Lambda131Lambda129(
    lastAskSellCloseClearAt: MutableLongState,
    lastIgnoredOpenRequestId: MutableState<String>,
    navigationToken: Any?,
): Unit {
    // A token that is not a map leaves data null, so the lookup below finds no request id.
    val data = navigationToken as? Map<String, Any?>
    val requestId = (data?.get("__routeTransitionRequestId")).asLong()
    // A zero id means the payload carried no route transition request.
    if (requestId != 0L) {
        // Only a nonzero route transition request id is passed on to clear the navigation press.
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageClearNavigationPress(
lastAskSellCloseClearAt,
lastIgnoredOpenRequestId,
requestId,
)
    }
}

fun shopStoresPageLambda140Lambda139(
    wizardToken: String,
    selectedBottom: MutableIntState,
    wizard: MutableState<AskSellState>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Every handler selects preview tab 1 before applying the payload, so the updated wizard state
    // is shown on that tab.
    val disposable1 = cn.valrorio.common.utils.EventUtil.on("stores.carSystem") { payload ->
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageSelectPreviewTab(
wizardToken,
selectedBottom,
1,
)
        // The payload is converted using the current wizard state as its base, so fields it does
        // not carry keep their values.
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageUpdateAskSellState(
wizardToken,
wizard,
payload.toAskSellCarSystemState(cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda69(wizard)),
)
    }
    val disposable2 = cn.valrorio.common.utils.EventUtil.on("stores.licenseAttribution") { payload ->
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageApplyLicenseAttribution(
wizard,
wizardToken,
payload,
)
    }
    val disposable3 = cn.valrorio.common.utils.EventUtil.on("stores.carLocation") { payload ->
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageApplyCarLocation(wizard, wizardToken, payload)
    }

    // Handle events that were posted before the subscriptions above existed.
    listOf(
        "stores.carSystem",
        "stores.licenseAttribution",
        "stores.carLocation"
    ).forEach { table ->
        val payload = EventUtil.consumeSticky(table) ?: return@forEach
        // consumeSticky takes the payload, so each topic is handled here at most once per effect
        // start; topics with no payload are skipped.
        when (table) {
            "stores.carSystem" -> {
                shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
                shopStoresPageUpdateAskSellState(
wizardToken,
wizard,
payload.toAskSellCarSystemState(cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda69(wizard)),
)
            }
            "stores.licenseAttribution" -> {
                shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
                shopStoresPageApplyLicenseAttribution(
wizard,
wizardToken,
payload,
)
            }
            "stores.carLocation" -> {
                shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
                shopStoresPageApplyCarLocation(wizard, wizardToken, payload)
            }
        }
    }

    // All three subscriptions go into the dispose result; a listener added above must be added
    // here too.
    return cn.valrorio.shop.pages.shop.stores.stores.ShopStoresPageLambda140Lambda139OnDispose(
disposable1,
disposable2,
disposable3,
)
}

fun shopStoresPageLambda149Lambda148(scrollState: ScrollState): Float {
    // Maps the first 120 px of scroll onto 0..1 and clamps the rest, e.g. value 60 gives 0.5 and
    // value 240 stays at 1.
    return (scrollState.value / 120f).coerceIn(0f, 1f)
}

@Composable
fun BoxScope.shopStoresPageLambda236Lambda211Lambda210(
    leadCardCollapseProgress: ScrollState,
    activePicker: MutableState<String>,
    batchCount: MutableIntState,
    pendingDeleteId: MutableIntState,
    callAskSellMarket: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaIndex: MutableIntState,
    wizardToken: String,
    listState: SmoothPagedListDataSource<*>,
    searchIndex: MutableIntState,
    brandsResponse: Boolean,
    cards: List<Any?>,
    saleState: LazyListState,
    leadContentScroll: ScrollState,
    evaluationType: MutableState<Any?>,
    scope: CoroutineScope,
    pendingDeleteChip: MutableIntState,
    onFilter: (Any?, Any?) -> Unit,
    lastBackPressAt: MutableLongState,
    startedAt: Long,
    carsResponse: Int,
    lastAskSellCloseClearAt: MutableState<Any?>,
    closeActiveSellSubPanel: MutableState<Any?>,
    closeSellSubPanels: () -> Unit,
    refreshing: MutableState<Any?>,
    datePicker: DatePickerController,
    fundSelectedCount: MutableState<Any?>,
    leadChipEditState: MutableState<Any?>,
    askSellState: MutableState<Any?>,
    leadChipActionLabel: MutableIntState,
    previewActionLabel: MutableState<Any?>,
    previewItemId: MutableState<Any?>,
    leadChipActionAlert: State<Any?>,
    enterPreviewContent: MutableState<Any?>,
    animationTarget: MutableState<Any?>,
    lastAskSellCloseAt: MutableLongState,
    colorPicker: ColorPickerController,
): Unit {
    // Fills the parent so the nested content measures against the full box constraints.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda236Lambda211Lambda210Lambda209(
leadCardCollapseProgress,
activePicker,
batchCount,
pendingDeleteId,
callAskSellMarket,
brandOptions,
areaIndex,
wizardToken,
listState,
searchIndex,
brandsResponse,
cards,
saleState,
leadContentScroll,
evaluationType,
scope,
pendingDeleteChip,
onFilter,
lastBackPressAt,
startedAt,
carsResponse,
lastAskSellCloseClearAt,
closeActiveSellSubPanel,
closeSellSubPanels,
refreshing,
datePicker,
fundSelectedCount,
leadChipEditState,
askSellState,
leadChipActionLabel,
previewActionLabel,
previewItemId,
leadChipActionAlert,
enterPreviewContent,
animationTarget,
lastAskSellCloseAt,
colorPicker,
)
    }
}
