/*
 * Shows a nationwide wholesale car list whose query lives in a WholesaleParam held in Compose
 * state. The filter panel opens selector pages, and their results come back as EventUtil events.
 * Each event handler builds the next param, compares it with the current one and, only when they
 * differ, stores it and calls reload. reload scrolls to the top and loads the first page, retrying
 * up to two times. SmoothPagedList asks for later pages through the loadPage and onPageLoaded
 * callbacks. When WholesaleReturnStateStore returns a snapshot, the rows, param, list position and
 * pending shake key come back from it, and the back button clears that store. Opening a car stores
 * the row key and a nanoTime request id; the route-transition event clears the opening mark, and
 * the return event or the next resume triggers the shake for the stored key. The rest of the file
 * builds request maps, parses route and event payloads into brands and filter results, and formats
 * labels.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.asMap
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.discover.pages.discover.wholesale.published.components.item.WholesaleItem
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.discover.services.asLong
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import cn.valrorio.common.utils.ThemeUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asListValue

// Route aliases of the wholesale page; each one ends up at the same screen.

@Composable
fun WholesalePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverWholesaleWholesalePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverWholesalePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverWholesaleWholesalePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun Wholesale(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverWholesaleWholesalePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * This is the only alias that calls WholesaleScreen itself; the other four forward to it, so any
 * change to what is passed on belongs here.
 */
@Composable
fun DiscoverWholesaleWholesalePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    WholesaleScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverWholesaleWholesaleWholesalePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    DiscoverWholesaleWholesalePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Wholesale car list: location/search/filter panel over a paged list of cars; the filters come back
 * through events, and the list and its position are kept in WholesaleReturnStateStore while a car is open.
 */
@Composable
private fun WholesaleScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // One scope serves every reload, refresh, scroll and behaviour log started from this screen.
    // Its jobs are cancelled when the screen leaves composition, so a load in flight does not
    // outlive the page.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // This is read again on each recomposition, but the restore below is remembered without a key,
    // so only the value seen on first composition decides what comes back.
    val runtimeUserId = userService.runtimeUserId
    // This is null on a fresh visit. It is non-null when WholesaleReturnStateStore.restore returns
    // a snapshot for runtimeUserId, and then every state below starts from the snapshot instead of
    // its default.
    val restored = remember { WholesaleReturnStateStore.restore(runtimeUserId) }
    // Route params are applied only to the default param. A restored param wins outright, so
    // brands passed in the route have no effect when a kept screen comes back.
    val param = remember { mutableStateOf(restored?.param ?: defaultWholesaleParam().applyRouteParams(params)) }
    // This starts equal to param. After that only the load helpers receive it, in their
    // wholesaleParam slot.
    val pendingParam = remember { mutableStateOf(param.value) }
    // This starts as the restored condition or an empty WholesaleCondition. openFilter sends it to
    // the filter page, and openEnvironmentalStandard reads its options list.
    val condition = remember { mutableStateOf(restored?.condition ?: WholesaleCondition()) }
    // These are the rows on screen. Whether the list is empty, together with isLoading and
    // loadFailed, picks between the loading overlay, the failed view, the empty view and the list.
    val carRows = remember { mutableStateOf(restored?.list ?: emptyList()) }
    // A restored data source is reused as it is, so the pages it already holds stay loaded. A new
    // one is created with PAGE_SIZE and keys each row with wholesaleRowKey.
    val smoothList = remember { restored?.smoothList ?: SmoothPagedListDataSource(PAGE_SIZE, itemKey = ::wholesaleRowKey) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // This is restored as well, so a screen left on the failed view comes back showing it.
    val loadFailed = remember { mutableStateOf(restored?.loadFailed ?: false) }
    // This decides whether the publish button shows. wholesaleScreenCheckPublishPermission sets it
    // after the first composition.
    val showBtn = remember { mutableStateOf(restored?.showBtn ?: false) }
    // A keyboard submit sets this flag and the next blur consumes it; see blurSearch.
    val skipSearchNext = remember { mutableStateOf(false) }
    // The list starts at the restored item index and pixel offset, or at the top on a fresh visit.
    val listState = rememberLazyListState(restored?.listIndex ?: 0, restored?.listOffset ?: 0)
    // This is the horizontal scroll of the selected-chip row, restored the same way.
    val selectedScrollState = rememberScrollState(restored?.selectedScroll ?: 0)
    // This is the key of the row that should shake on return; an empty string means no shake is
    // pending.
    val returnShakeKey = remember { mutableStateOf(restored?.pendingShakeKey ?: "") }
    // This is true while a shake animation runs, and the active condition in WholesaleListContent
    // refuses to start another shake meanwhile.
    val shaking = remember { mutableStateOf(false) }
    // A shake is due only while shakeTrigger is above 0 and differs from handledShakeTrigger.
    // Starting a shake copies the trigger into handledShakeTrigger, so the same trigger value
    // never starts twice.
    val shakeTrigger = remember { mutableLongStateOf(0L) }
    val handledShakeTrigger = remember { mutableLongStateOf(0L) }
    // These hold the row key and the nanoTime id of the car being opened. onRouteTransition clears
    // both once the transition carrying that id finishes.
    val openingKey = remember { mutableStateOf("") }
    val openingRequestId = remember { mutableLongStateOf(0L) }
    // Wrapped in derivedStateOf so readers recompose only when the Boolean flips, not on every
    // scrolled pixel.
    val showTop = remember { derivedStateOf { isScrolledPastThreeItems(listState) } }
    // Verified (or trade-hidden) users may open cars; the others are sent to the ID card page. Read again each time
    // the page shows: the ID card page opened from here may have verified the user meanwhile.
    val shownState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val funcAuth = remember(shownState) { userService.user.identity.status == "已实名" || userService.user.hideTrade }
    // Forwarded to the details page with every car opened from this list.
    val sendCar = asBoolean(params["sendCar"])

    // This is keyed on Unit, so it runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        // A restored list keeps its rows; only a fresh visit loads the first page.
        if (restored == null) {
            reload(scope, param, listState, carRows, smoothList, isLoading, isRefreshing, pendingParam, loadFailed, condition)
        }
        // reload only launches a job and returns, so this permission check runs without waiting
        // for the first page.
        wholesaleScreenCheckPublishPermission(showBtn)
    }

    // The subscriptions live for the screen's whole time in composition. All four result handlers
    // share the same state objects, so a result from any selector page ends in the same
    // compare-and-reload path.
    DisposableEffect(Unit) {
        val onLocation = { data: Any? -> handleLocation(param, scope, listState, carRows, smoothList, isLoading, isRefreshing, pendingParam, loadFailed, condition, data) }
        val onBrand = { data: Any? -> handleBrand(param, scope, listState, carRows, smoothList, isLoading, isRefreshing, pendingParam, loadFailed, condition, data) }
        val onFilter = { data: Any? -> handleFilter(param, scope, listState, carRows, smoothList, isLoading, isRefreshing, pendingParam, loadFailed, condition, data) }
        val onStandard = { data: Any? -> handleEnvironmentalStandard(param, scope, listState, carRows, smoothList, isLoading, isRefreshing, pendingParam, loadFailed, condition, data) }
        val locationSub = EventUtil.on("wholesale.location", onLocation)
        val brandSub = EventUtil.on("wholesale.brand", onBrand)
        val filterSub = EventUtil.on("wholesale.filter", onFilter)
        val standardSub = EventUtil.on(ENVIRONMENTAL_STANDARD_EVENT_KEY, onStandard)
        // 'wholesale-car' is the returnEvent name that openCar gives the details page.
        val returnShakeSub = EventUtil.on("wholesale-car") { onReturnShakeTrigger(returnShakeKey, shaking, shakeTrigger, handledShakeTrigger, it) }
        // onRouteTransition compares this event's __routeTransitionRequestId with the id that
        // openCar stored.
        val routeSub = EventUtil.on("main.routeTransition.finished") { onRouteTransition(openingRequestId, openingKey, it) }
        // Results posted before this page listened are applied once, in a fixed order.
        EventUtil.consumeSticky("wholesale.location")?.let(onLocation)
        EventUtil.consumeSticky("wholesale.brand")?.let(onBrand)
        // The filter result is applied after location and brand. Because toFilterResult also reads
        // location and brand when the payload has them, a pending filter result can override the
        // two earlier ones.
        EventUtil.consumeSticky("wholesale.filter")?.let(onFilter)
        EventUtil.consumeSticky(ENVIRONMENTAL_STANDARD_EVENT_KEY)?.let(onStandard)
        // This is the last expression of the effect, so its return value is the dispose result. It
        // is handed every subscription and the state objects it needs when the screen leaves.
        WholesaleScreenOnDisposeSnapshot(
            runtimeUserId, smoothList, listState, selectedScrollState, locationSub, brandSub, filterSub, standardSub,
            returnShakeSub, routeSub, param, condition, showBtn, loadFailed, returnShakeKey,
        )
    }

    // This is keyed on the lifecycle owner, so a new owner gets a fresh resume observer. The key
    // and shaking states are passed twice: once as the states read at event time, once as the
    // states to write.
    DisposableEffect(lifecycleOwner) {
        observeReturnShakeOnResume(lifecycleOwner, returnShakeKey, shaking, returnShakeKey, shaking, shakeTrigger, handledShakeTrigger)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(wholesaleThemeColor("#F0F0F0"))
    ) {
        // The back arrow goes through exitPage, which clears the kept return state. The right text
        // opens the user's own published list.
        NavBar(
            title = "全国批发",
            navBackgroundColor = wholesaleThemeColor("#FFFFFF"),
            titleColor = wholesaleThemeColor("#333333"),
            backIconColor = wholesaleThemeColor("#333333"),
            rightText = "我的发布",
            rightTextColor = wholesaleThemeColor("#333333"),
            onBackClick = { exitPage(onBack) },
            onRightClick = { openMyPublished(onNavigate) },
        )
        // The chips are recomputed from param on every recomposition. Each chip's type string is
        // the key that removeSelected matches.
        WholesaleFilterPanel(
            param = param.value,
            showPublishButton = showBtn.value,
            selectedList = param.value.selectedItems(),
            selectedScrollState = selectedScrollState,
            onLocationClick = { openLocation(onNavigate, param) },
            onBrandClick = { openBrand(onNavigate, param) },
            onPriceClick = { openFilter(onNavigate, condition, param, "价格") },
            onEnvironmentalClick = { openEnvironmentalStandard(onNavigate, condition, param) },
            onFilterClick = { openFilter(onNavigate, condition, param) },
            onSearchChange = { param.value = param.value.copy(search = it) },
            onSearchSubmit = { keyword ->
                // The keyboard closes after a submit; its blur must not search a second time.
                skipSearchNext.value = true
                executeSearch(param, scope, listState, carRows, smoothList, isLoading, isRefreshing, pendingParam, loadFailed, condition, keyword)
            },
            onSearchBlur = { keyword ->
                blurSearch(skipSearchNext, param, scope, listState, carRows, smoothList, isLoading, isRefreshing, pendingParam, loadFailed, condition, keyword)
            },
            onPublishClick = { publishWholesale(funcAuth, scope, onNavigate) },
            onRemoveSelected = { type ->
                removeSelected(param, scope, listState, carRows, smoothList, isLoading, isRefreshing, pendingParam, loadFailed, condition, type)
            },
            onClearSelected = {
                clearSelected(param, scope, listState, carRows, smoothList, isLoading, isRefreshing, pendingParam, loadFailed, condition)
            },
        )
        // This takes the height left under the nav bar and panel. The loading overlay and the
        // to-top button below are drawn over the list inside it.
        Box(modifier = Modifier.weight(1f)) {
            // Pull to refresh loads the first page again. Unlike reload, it neither scrolls to the
            // top nor retries on failure.
            Refresher(
                refreshing = isRefreshing.value,
                onRefresh = { refresh(scope, param, smoothList, isLoading, isRefreshing, pendingParam, carRows, loadFailed, condition) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // SmoothPagedList asks for later pages through loadPage. Each result is handed to
                // wholesaleScreenOnSmoothPageLoaded together with smoothList, condition and
                // carRows.
                WholesaleListContent(
                    param, scope, carRows, listState, pendingParam, smoothList, loadFailed, condition, isLoading, isRefreshing,
                    shaking, handledShakeTrigger, shakeTrigger, returnShakeKey, funcAuth, onNavigate, sendCar, openingKey,
                    openingRequestId,
                    loadPage = { page -> wholesaleScreenRequestSmoothPage(param, page) },
                    onPageLoaded = { page, result -> wholesaleScreenOnSmoothPageLoaded(smoothList, condition, carRows, page, result) },
                )
            }
            // The overlay shows only over an empty list, so a reload started with rows on screen
            // keeps the old rows visible instead of blanking them.
            if (isLoading.value && carRows.value.isEmpty()) {
                LoadingState()
            }
            // The button animates to the first item using the screen's scope.
            if (showTop.value) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 90.dp)
                        .size(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .clickable { onScrollToTop(scope, listState) }
                )
            }
        }
    }
}

/**
 * Page size that the SmoothPagedListDataSource is created with.
 */
private const val PAGE_SIZE = 10

/**
 * Extra attempts reload makes after a failed first-page load, so there are at most three attempts
 * in all.
 */
private const val DEFAULT_MAX_RETRY_COUNT = 2

/**
 * Pause before each retry in reload.
 */
private const val RETRY_DELAY_MS = 500L

/**
 * If a payload map has any one of these keys, asFilterResultSource treats that map as a filter
 * result.
 */
private val FILTER_RESULT_KEYS = setOf(
    "location",
    "brand",
    "brands",
    "cartype",
    "priceRate",
    "gearbox",
    "outColor",
    "innerColor",
    "carAge",
    "environmentalStandard",
    "vehicleMileage",
    "driveMode",
    "zuowei",
    "displacement",
    "fuel",
    "markets",
    "carport",
    "sort"
)

/**
 * The same event name is used for the subscription, for the sticky result read on start, and as
 * the selector's reply event.
 */
private const val ENVIRONMENTAL_STANDARD_EVENT_KEY = "wholesale.environmentalStandard"

private const val BRAND_ROUTE = "pages/common/carsystem/carsystem"

private const val LOCATION_ROUTE = "pages/common/location/location"

private const val SEARCH_SELECTOR_ROUTE = "pages/book/common/search_selector/search_selector"

private const val FILTER_ROUTE = "pages/book/common/filter/filter"

private const val PUBLISH_ROUTE = "pages/discover/wholesale/publish/books/books"

private const val DETAILS_ROUTE = "pages/discover/wholesale/details/details"

private const val PUBLISHED_ROUTE = "pages/discover/wholesale/published/published"

private const val ID_CARD_ROUTE = "pages/payment/idcard/idcard"

/**
 * Tag for the errors this file logs, such as a failed published-count request.
 */
private val logger = Logger("WholesalePage")

private fun refresh(
    scope: CoroutineScope,
    pagingParam: MutableState<WholesaleParam>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    wholesale: MutableState<List<WholesaleCarRow>>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>
) {
    // This loads with the current param forced to pageSize 1 and passes the 'refresh' tag to the
    // loader. There is no scroll and no retry.
    scope.launch {
        val queryParam = pagingParam.value.copy(pageSize = 1)
        wholesaleScreenLoadData(
            wholesaleDataSource,
            pagingParam,
            isLoading,
            isRefreshing,
            wholesaleParam,
            wholesale,
            isError,
            condition,
            "refresh",
            queryParam
        )
    }
}

/**
 * Scrolls to the top, then loads the first page for queryParam, retrying on failure. queryParam
 * defaults to the param value at call time; the handlers pass the param they just stored, so both
 * give the same value.
 */
private fun reload(
    scope: CoroutineScope,
    pagingParam: MutableState<WholesaleParam>,
    listState: LazyListState,
    wholesale: MutableState<List<WholesaleCarRow>>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>,
    queryParam: WholesaleParam = pagingParam.value
) {
    scope.launch {
        // An empty list is not scrolled. scrollToItem suspends, so the load starts only after the
        // jump has finished.
        if (wholesale.value.isNotEmpty()) {
            listState.scrollToItem(0)
        }

        // This param is built once, so every retry sends the same query even if the user changes a
        // filter while the retries run.
        val firstQueryParam = queryParam.copy(pageSize = 1)
        var loaded = wholesaleScreenLoadData(
            wholesaleDataSource,
            pagingParam,
            isLoading,
            isRefreshing,
            wholesaleParam,
            wholesale,
            isError,
            condition,
            "reload",
            firstQueryParam
        )

        // Retry at most twice, 500 ms apart, until a load succeeds.
        var retries = 0
        // Example: the first load fails, the loop waits 500 ms, the second attempt fails, it waits
        // 500 ms again, and the third attempt ends the loop whatever its result.
        while (!loaded && retries < DEFAULT_MAX_RETRY_COUNT) {
            retries++
            delay(RETRY_DELAY_MS)
            loaded = wholesaleScreenLoadData(
                wholesaleDataSource,
                pagingParam,
                isLoading,
                isRefreshing,
                wholesaleParam,
                wholesale,
                isError,
                condition,
                "reload",
                firstQueryParam
            )
        }
    }
}

/**
 * Turns a filter result into the next param, filling blank fields with the panel defaults, and
 * reloads only when something actually changed.
 */
private fun applyFilter(
    pagingParam: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    wholesale: MutableState<List<WholesaleCarRow>>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>,
    result: WholesaleFilterResult
) {
    val current = pagingParam.value
    val selectedLocation = result.location
    val location = selectedLocation.ifBlank { "全国" }
    val quotedPrice = result.priceRate
    val quotedPriceText = quotedPrice.ifBlank { "不限" }
    val transmission = result.gearbox
    // After trimming, a blank value, '全部' and '不限' all become '全部'.
    val transmissionText = transmission.normalizeDefault("全部", "全部", "不限")
    val plateAge = result.carAge
    val plateAgeText = plateAge.ifBlank { "全部" }
    val displacement = result.displacement
    val displacementText = displacement.ifBlank { "不限" }
    val selectedMileage = result.vehicleMileage
    val mileageText = selectedMileage.ifBlank { "不限" }
    val container = result.carport
    val containerText = container.ifBlank { "全部" }
    val sort = result.sort
    val sortType = sort.ifBlank { "最新上架" }
    // The list fields, brand and environmentalStandard are copied from the result as they are.
    // Only the text fields above get a default.
    val next = current.copy(
        location = location,
        cartype = result.cartype,
        priceRate = quotedPriceText,
        gearbox = transmissionText,
        brand = result.brand,
        markets = result.markets,
        sort = sortType,
        carport = containerText,
        outColor = result.outColor,
        innerColor = result.innerColor,
        environmentalStandard = result.environmentalStandard,
        displacement = displacementText,
        fuel = result.fuel,
        vehicleMileage = mileageText,
        driveMode = result.driveMode,
        zuowei = result.zuowei,
        carAge = plateAgeText,
        pageSize = 1
    )
    val old = pagingParam.value
    // Both sides carry pageSize 1, so a difference in pageSize alone does not count as a change.
    // Example: a result that repeats the current filters returns here without loading.
    val baseline = old.copy(pageSize = 1)
    if (next == baseline) {
        return
    }

    // The param is stored before reload runs, so the chips update at once and reload's default
    // query sees the new value.
    pagingParam.value = next
    reload(
        scope,
        pagingParam,
        listState,
        wholesale,
        wholesaleDataSource,
        isLoading,
        isRefreshing,
        wholesaleParam,
        isError,
        condition,
        next
    )
}

/**
 * Opens the location picker preset to the current city. '全国' is sent with an empty province; any
 * other value X is sent as both province X and city X.
 */
private fun openLocation(emit: (String, Map<String, Any>) -> Unit, wholesaleParam: MutableState<WholesaleParam>) {
    Uni.hideKeyboard()
    val currentLocation = wholesaleParam.value.location.ifBlank { "全国" }
    val arg = mapOf(
        "event" to "wholesale.location",
        "location" to mapOf(
            "province" to if (currentLocation == "全国") "" else currentLocation,
            "city" to currentLocation
        )
    )
    emit("pages/common/location/location", arg)
}

/**
 * Only the first selected brand presets the picker. The result comes back through handleBrand.
 */
private fun openBrand(emit: (String, Map<String, Any>) -> Unit, wholesaleParam: MutableState<WholesaleParam>) {
    Uni.hideKeyboard()
    val brand = wholesaleParam.value.brand.firstOrNull()
    val arg = mapOf(
        "level" to 2,
        "event" to "wholesale.brand",
        "carBrandId" to (brand?.carBrandId ?: ""),
        "carSeriesId" to (brand?.carSeriesId ?: "")
    )
    emit("pages/common/carsystem/carsystem", arg)
}

/**
 * Sends the condition options and the full current param to the filter page. focus names the
 * section to open, empty for none, and the answer returns through handleFilter.
 */
private fun openFilter(
    emit: (String, Map<String, Any>) -> Unit,
    condition: MutableState<WholesaleCondition>,
    wholesaleParam: MutableState<WholesaleParam>,
    focus: String = ""
) {
    Uni.hideKeyboard()
    val arg = mapOf(
        "event" to "wholesale.filter",
        "type" to "全国批发",
        "condition" to condition.value.toRequestMap(),
        "param" to wholesaleParam.value.toFilterParamMap(),
        "focus" to focus
    )
    emit("pages/book/common/filter/filter", arg)
}

/**
 * Without loaded standard options, the full filter page opens at the '排放标准' section. Otherwise a
 * single-choice selector gets the options and the first selected standard, shown as '不限' when none
 * is set.
 */
private fun openEnvironmentalStandard(
    emit: (String, Map<String, Any>) -> Unit,
    condition: MutableState<WholesaleCondition>,
    wholesaleParam: MutableState<WholesaleParam>
) {
    Uni.hideKeyboard()
    val options = condition.value.environmentalStandard
    if (options.isEmpty()) {
        openFilter(emit, condition, wholesaleParam, "排放标准")
        return
    }

    val value = wholesaleParam.value.environmentalStandard.firstOrNull().orEmpty()
    val arg = mapOf(
        "title" to "选择排放标准",
        "list" to options,
        "value" to value.ifBlank { "不限" },
        "event" to "wholesale.environmentalStandard"
    )
    emit("pages/book/common/search_selector/search_selector", arg)
}

/**
 * Trims the keyword and reloads. Unlike the event handlers it does not compare with the current
 * param, so submitting the same keyword searches again.
 */
private fun executeSearch(
    pagingParam: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    wholesale: MutableState<List<WholesaleCarRow>>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>,
    keyword: String
) {
    val next = pagingParam.value.copy(pageSize = 1, search = keyword.trim())
    pagingParam.value = next
    reload(
        scope,
        pagingParam,
        listState,
        wholesale,
        wholesaleDataSource,
        isLoading,
        isRefreshing,
        wholesaleParam,
        isError,
        condition,
        next
    )
}

private fun submitSearch(
    keywordLoading: MutableState<Boolean>,
    pagingParam: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    wholesale: MutableState<List<WholesaleCarRow>>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>,
    keyword: String
) {
    keywordLoading.value = true
    Uni.hideKeyboard()
    executeSearch(
        pagingParam,
        scope,
        listState,
        wholesale,
        wholesaleDataSource,
        isLoading,
        isRefreshing,
        wholesaleParam,
        isError,
        condition,
        keyword
    )
}

// 搜索框失焦：若已标记跳过本次搜索，则只清除标记
private fun blurSearch(
    skipSearchNextState: MutableState<Boolean>,
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    keyword: String,
) {
    if (skipSearchNextState.value) {
        skipSearchNextState.value = false
        return
    }
    // When no skip is pending, leaving the field runs the typed text as a search, so editing and
    // then tapping elsewhere applies the keyword.
    executeSearch(
        paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, keyword,
    )
}

private fun removeSelected(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    key: String,
) {
    // Both sides of the check use pageIndex 1, so a later page index alone never forces a reload.
    // An unknown type leaves the param unchanged and therefore does nothing.
    val nextParam = paramState.value.removeSelected(key).copy(pageIndex = 1)
    // 参数未变化时不重新加载
    if (nextParam == paramState.value.copy(pageIndex = 1)) {
        return
    }
    paramState.value = nextParam
    reload(
        scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, nextParam,
    )
}

private fun clearSelected(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
) {
    // This also empties the search text, which the chip reset itself keeps; location is touched by
    // neither. Example: with chips for 价格 and 车龄 and a keyword set, all three are reset and one
    // reload runs.
    val nextParam = paramState.value.clearSelected().copy(search = "", pageIndex = 1)
    if (nextParam == paramState.value.copy(pageIndex = 1)) {
        return
    }
    paramState.value = nextParam
    reload(
        scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, nextParam,
    )
}

/**
 * Logs the click, then either asks an unverified user to go to the ID card page, or records the
 * row as being opened and navigates to its details with a fresh request id.
 */
private fun openCar(
    scope: CoroutineScope,
    isVerified: Boolean,
    navigate: (String, Map<String, Any>) -> Unit,
    isSendCar: Boolean,
    enterTimeState: MutableLongState,
    dwellTimeState: MutableLongState,
    openingState: MutableState<Boolean>,
    selectedKeyState: MutableState<String>,
    pendingKeyState: MutableState<String>,
    pendingTimeState: MutableLongState,
    row: WholesaleCarRow,
) {
    Uni.hideKeyboard()
    // The behaviour log is launched before the verification check, so a click by an unverified
    // user is logged as well.
    scope.launch {
        systemService.reportBehaviorLog("点击", "批发车辆")
    }
    if (!isVerified) {
        Uni.showModal(
            content = "您暂未实名认证！无法使用该功能",
            cancelText = "取消",
            confirmText = "去认证",
        ) { result ->
            if (result.confirm) {
                navigate("pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    enterTimeState.longValue = 0L
    dwellTimeState.longValue = 0L
    openingState.value = false
    selectedKeyState.value = row.stableKey()
    // 以 nanoTime 作为本次路由转场的请求标识
    val requestId = System.nanoTime()
    // The same id travels as __routeTransitionRequestId; only a transition event that echoes it
    // clears the opening mark.
    pendingKeyState.value = row.stableKey()
    pendingTimeState.longValue = requestId
    // The raw record is passed as loaded, and 'wholesale-car' is named as the event for the
    // details page to post on return.
    navigate(
        "pages/discover/wholesale/details/details",
        mapOf(
            "car" to row.raw,
            "id" to row.id,
            "sendCar" to isSendCar,
            "returnEvent" to "wholesale-car",
            "__routeTransitionRequestId" to requestId,
        ),
    )
}

private fun openMyPublished(navigate: (String, Map<String, Any>) -> Unit) {
    navigate("pages/discover/wholesale/published/published", emptyMap())
}

/**
 * There are two gates. isVerified is funcAuth, which a hideTrade user passes, so the second check
 * still demands the '已实名' status. Only a user who passes both is logged and sent to the publish
 * page.
 */
private fun publishWholesale(
    isVerified: Boolean,
    scope: CoroutineScope,
    navigate: (String, Map<String, Any>) -> Unit,
) {
    if (!isVerified) {
        Uni.showModal(
            content = "您暂未实名认证！无法使用该功能",
            cancelText = "取消",
            confirmText = "去认证",
        ) { result ->
            if (result.confirm) {
                navigate("pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    if (userService.user.identity.status != "已实名") {
        Uni.showModal(
            content = "仅实名用户可以发布批发",
            cancelText = "取消",
            confirmText = "去实名",
        ) { result ->
            if (result.confirm) {
                navigate("pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    scope.launch {
        systemService.reportBehaviorLog("点击", "发布批发")
    }
    navigate("pages/discover/wholesale/publish/books/books", emptyMap())
}

/**
 * Clears the kept state before leaving. Opening a car does not come through here, so the kept
 * state survives a visit to the details page.
 */
private fun exitPage(onExit: () -> Unit) {
    WholesaleReturnStateStore.clearOnPageExit()
    onExit()
}

private fun handleLocation(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    data: Any?,
) {
    val mapData = asMap(data)
    // The city is read with the province text as routeText's fallback, and a blank result means
    // '全国'.
    val city = mapData?.get("city").routeText(mapData?.get("province").routeText())
    val newCity = if (city.isBlank()) "全国" else city
    val nextParam = paramState.value.copy(location = newCity, pageIndex = 1)
    // Both sides use pageIndex 1, and equal params skip the reload, the same rule the other
    // handlers follow.
    if (nextParam == paramState.value.copy(pageIndex = 1)) {
        return
    }
    paramState.value = nextParam
    reload(
        scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, nextParam,
    )
}

private fun handleBrand(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    data: Any?,
) {
    val result = data.toWholesaleBrandResult()
    // An empty brand result is ignored, so the brand picker can set brands but never clear them;
    // clearing goes through the chip or the clear button.
    if (result.isNotEmpty()) {
        val nextParam = paramState.value.copy(brand = result, pageIndex = 1)
        if (nextParam != paramState.value.copy(pageIndex = 1)) {
            paramState.value = nextParam
            reload(
                scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
                pendingParamState, hasMoreState, conditionState, nextParam,
            )
        }
    }
}

private fun handleFilter(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    data: Any?,
) {
    // The payload is read against the current param, so any key missing from it keeps its current
    // value.
    applyFilter(
        paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, data.toFilterResult(paramState.value),
    )
}

private fun handleEnvironmentalStandard(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    data: Any?,
) {
    val selectedLabel = data.routeText()
    // '全部', '不限' and a blank label all mean no standard, an empty list. Any other label becomes
    // the single selected standard.
    val filters = if (!selectedLabel.isBlank() && selectedLabel != "全部" && selectedLabel != "不限") {
        listOf(selectedLabel)
    } else {
        emptyList()
    }
    val nextParam = paramState.value.copy(environmentalStandard = filters, pageIndex = 1)
    if (nextParam == paramState.value.copy(pageIndex = 1)) {
        return
    }
    paramState.value = nextParam
    reload(
        scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, nextParam,
    )
}


/**
 * Payload key that carries the route transition request id; openCar writes it and
 * onRouteTransition reads it.
 */
private const val routeReturnShakeToken = "__routeTransitionRequestId"

/**
 * Runs when the 'wholesale-car' event arrives; the payload is not read. Which row shakes is
 * decided by returnShakeKey in WholesaleListContent.
 */
private fun onReturnShakeTrigger(
    returnShakeKey: MutableState<String>,
    shaking: MutableState<Boolean>,
    shakeTrigger: MutableLongState,
    handledShakeTrigger: MutableLongState,
    data: Any?,
) {
    wholesaleScreenTriggerReturnShake(returnShakeKey, shaking, shakeTrigger, handledShakeTrigger)
}

// 路由转场结束后，清除正在打开的 item 标记
private fun onRouteTransition(openingRequestId: MutableLongState, openingKey: MutableState<String>, data: Any?) {
    val raw = asMap(data)
    val transitionRequestId = asLong(raw?.get(routeReturnShakeToken))
    // An id of 0 never matches, and an event left from an older open carries an older id, so only
    // the latest open is cleared.
    if (transitionRequestId != 0L && transitionRequestId == openingRequestId.longValue) {
        openingKey.value = ""
        openingRequestId.longValue = 0L
    }
}

// 页面恢复时，若有待抖动的 item 且当前未在抖动，则重新触发返回抖动
private fun DisposableEffectScope.observeReturnShakeOnResume(
    lifecycleOwner: LifecycleOwner,
    latestReturnShakeKey: State<String>,
    latestShaking: State<Boolean>,
    returnShakeKey: MutableState<String>,
    shaking: MutableState<Boolean>,
    shakeTrigger: MutableLongState,
    handledShakeTrigger: MutableLongState,
): DisposableEffectResult {
    // Both states are read at event time, not at registration, so a key stored after the observer
    // was added still triggers the shake.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && latestReturnShakeKey.value.isNotBlank() && !latestShaking.value) {
            wholesaleScreenTriggerReturnShake(returnShakeKey, shaking, shakeTrigger, handledShakeTrigger)
        }
    }
    // The observer is removed in onDispose, so a disposed screen or a replaced owner leaves no
    // observer behind.
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}


/**
 * Chooses between the failed view, the empty view and the paged list, and wires each row to the
 * return shake and to openCar.
 */
@Composable
private fun BoxScope.WholesaleListContent(
    wholesaleParam: MutableState<WholesaleParam>,
    coroutineScope: CoroutineScope,
    carRows: MutableState<List<WholesaleCarRow>>,
    listState: LazyListState,
    pageIndex: MutableState<WholesaleParam>,
    dataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    loadFailed: MutableState<Boolean>,
    hasMore: MutableState<WholesaleCondition>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    shaking: MutableState<Boolean>,
    handledShakeTrigger: MutableLongState,
    shakeTrigger: MutableLongState,
    returnShakeKey: MutableState<String>,
    compact: Boolean,
    navigate: (String, Map<String, Any>) -> Unit,
    pickMode: Boolean,
    openingKey: MutableState<String>,
    openingRequestId: MutableLongState,
    loadPage: suspend (Int) -> SmoothPagedListPage<WholesaleCarRow>?,
    onPageLoaded: (Int, SmoothPagedListPage<WholesaleCarRow>) -> Unit,
) {
    // The failed view needs an empty list and no load running. With rows on screen, a failure
    // leaves those rows in place.
    if (loadFailed.value && carRows.value.isEmpty() && !loading.value) {
        // Tapping it reloads with the current param, so reload's scroll and retries apply.
        LoadFailedState(onRetry = {
            reload(
                coroutineScope,
                wholesaleParam,
                listState,
                carRows,
                dataSource,
                loading,
                refreshing,
                pageIndex,
                loadFailed,
                hasMore,
                wholesaleParam.value
            )
        })
    } else if (carRows.value.isEmpty() && !loading.value) {
        // While a load runs with no rows, this branch is skipped and the list is shown, with the
        // screen drawing LoadingState over it.
        EmptyState()
    } else {
        SmoothPagedList(
            dataSource,
            loadPage,
            Modifier.fillMaxSize(),
            listState,
            triggerDistance = 300.dp,
            estimatedItemHeight = 107.dp,
            skeletonType = SmoothPagedListSkeletonType.VEHICLE,
            onPageLoaded = onPageLoaded,
            footerContent = { item { Spacer(modifier = Modifier.height(16.dp)) } },
        ) { _, row ->
            val key = row.stableKey()
            // A row shakes when its key is the pending key, a trigger above 0 is set but not yet
            // handled, and no other shake is running. Example: trigger 5, handled 4, matching key,
            // not shaking gives active; onShakeStart sets handled to 5, so recomposition cannot
            // restart it.
            WholesaleReturnShakeItem(
                dedupeKey = key,
                trigger = shakeTrigger.longValue,
                active = returnShakeKey.value == key &&
                    shakeTrigger.longValue > 0L &&
                    handledShakeTrigger.longValue != shakeTrigger.longValue &&
                    !isShakeActive(shaking),
                onShakeStart = { setShakeActive(shaking, shakeTrigger, handledShakeTrigger) },
                onShakeEnd = { onShakeFinished(key, shaking, returnShakeKey) },
            ) {
                // Tapping a row calls openCar with the screen states in positional slots.
                // shakeTrigger and handledShakeTrigger are zeroed, shaking is cleared,
                // returnShakeKey and openingKey get the row key, and openingRequestId gets the
                // nanoTime id. compact carries funcAuth and pickMode carries sendCar.
                WholesaleItem(
                    item = row.raw,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        openCar(
                            coroutineScope,
                            compact,
                            navigate,
                            pickMode,
                            shakeTrigger,
                            handledShakeTrigger,
                            shaking,
                            returnShakeKey,
                            openingKey,
                            openingRequestId,
                            row
                        )
                    },
                )
            }
        }
    }
}

private fun isShakeActive(state: MutableState<Boolean>): Boolean = state.value
/**
 * Marks a shake as running and records its trigger as handled; this is what turns the active
 * condition off for that trigger.
 */
private fun setShakeActive(state: MutableState<Boolean>, requestId: MutableLongState, lastTriggered: MutableLongState) {
    state.value = true
    lastTriggered.value = requestId.value
}

/**
 * The pending key is cleared only if it still names this row, so a key stored by a newer open
 * during the animation survives.
 */
private fun onShakeFinished(carKey: String, shaking: MutableState<Boolean>, highlightKey: MutableState<String>) {
    shaking.value = false
    if (highlightKey.value == carKey) {
        highlightKey.value = ""
    }
}

private fun onScrollToTop(coroutineScope: CoroutineScope, listState: LazyListState) {
    coroutineScope.launch {
        listState.animateScrollToItem(0)
    }
}

/**
 * 返回时抖动 item
 */
@Composable
private fun WholesaleReturnShakeItem(
    dedupeKey: String,
    trigger: Long,
    active: Boolean,
    onShakeStart: () -> Unit,
    onShakeEnd: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The key, trigger and active flag go to ReturnShakeBox, and the two callbacks are passed on
    // unchanged.
    ReturnShakeBox(
        trigger = trigger,
        active = active,
        dedupeKey = dedupeKey,
        onShakeStart = onShakeStart,
        onShakeEnd = onShakeEnd,
    ) {
        content()
    }
}

// Filter panel of the wholesale screen: the location and search row with an optional
// publish button, the selector row, and the removable chips of the current selection.
@Composable
private fun WholesaleFilterPanel(
    param: WholesaleParam,
    showPublishButton: Boolean,
    selectedList: List<WholesaleSelectedItem>,
    selectedScrollState: ScrollState,
    onLocationClick: () -> Unit,
    onBrandClick: () -> Unit,
    onPriceClick: () -> Unit,
    onEnvironmentalClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit,
    onPublishClick: () -> Unit,
    onRemoveSelected: (String) -> Unit,
    onClearSelected: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(wholesaleThemeColor("#FFFFFF"))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(wholesaleThemeColor("#FFFFFF")),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The location button is capped at 95 dp, with its text capped at 70 dp and
            // ellipsized; a blank location shows '全国'.
            FilterButton(
                text = param.location.ifBlank { "全国" },
                modifier = Modifier
                    .widthIn(max = 95.dp)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 3.dp,
                    bottomEnd = 3.dp,
                    bottomStart = 0.dp
                ),
                contentPadding = PaddingValues(start = 15.dp, end = 5.dp),
                onClick = onLocationClick
            )
            // The end padding shrinks from 15 dp to 10 dp when the publish button follows. Submit
            // and keyboard hiding are separate callbacks, and blurSearch's skip flag keeps them
            // from searching twice.
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = 8.dp,
                        end = if (showPublishButton) 10.dp else 15.dp
                    ),
                text = param.search,
                inputBarHeight = 32f,
                placeholder = "快速搜索车辆",
                placeholderColor = wholesaleThemeColor("#F0F0F0"),
                inputColor = wholesaleThemeColor("#8B8B8B"),
                onTextChange = onSearchChange,
                onTextSubmit = onSearchSubmit,
                onKeyboardHidden = onSearchBlur
            )
            if (showPublishButton) {
                Box(
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .height(29.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(colorResource(id = R.color.color_C40000))
                        .clickable { onPublishClick() }
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "发布批发",
                        color = Color.White,
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }

        // Four selectors of equal width. The outer two square off their edge-side corners and push
        // their content toward the screen edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(wholesaleThemeColor("#FFFFFF")),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SelectorButton(
                text = "车型",
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 3.dp,
                    bottomEnd = 3.dp,
                    bottomStart = 0.dp
                ),
                contentPadding = PaddingValues(start = 15.dp, end = 5.dp),
                horizontalArrangement = Arrangement.Start,
                onClick = onBrandClick
            )
            SelectorButton(
                text = "价格",
                modifier = Modifier.weight(1f),
                onClick = onPriceClick
            )
            SelectorButton(
                text = "排放标准",
                modifier = Modifier.weight(1f),
                onClick = onEnvironmentalClick
            )
            SelectorButton(
                text = "筛选",
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(
                    topStart = 3.dp,
                    topEnd = 0.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 3.dp
                ),
                contentPadding = PaddingValues(start = 5.dp, end = 15.dp),
                horizontalArrangement = Arrangement.End,
                onClick = onFilterClick
            )
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )

        // The chip row exists only when at least one filter differs from its default; see
        // selectedItems.
        if (selectedList.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(wholesaleThemeColor("#F0F0F0")),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(selectedScrollState),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Removal is keyed by the chip type, not its position.
                    selectedList.forEach { item ->
                        SelectedChip(
                            text = item.text,
                            onClick = { onRemoveSelected(item.type) }
                        )
                    }
                    // Leaves 30 dp of space after the last chip inside the scrolling row.
                    Spacer(modifier = Modifier.width(30.dp))
                }
                // The clear-all button resets every chip field and the search text in a single
                // reload.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clickable { onClearSelected() },
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.delete_old),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
    }
}

// Dropdown-style button: a single-line label followed by a down arrow.
@Composable
private fun FilterButton(
    text: String,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 5.dp),
    onClick: () -> Unit
) {
    PressableRow(
        modifier = modifier,
        onClick = onClick,
        shape = shape,
        contentPadding = contentPadding,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 70.dp),
            color = wholesaleThemeColor("#333333"),
            fontSize = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
                .size(10.dp)
        )
    }
}

/**
 * Like FilterButton, but it fills the row height, lets the caller set the arrangement, and puts no
 * width cap on its text.
 */
@Composable
private fun SelectorButton(
    text: String,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 5.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Center,
    onClick: () -> Unit
) {
    PressableRow(
        modifier = modifier.fillMaxHeight(),
        onClick = onClick,
        shape = shape,
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement
    ) {
        Text(
            text = text,
            color = wholesaleThemeColor("#333333"),
            fontSize = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
                .size(10.dp)
        )
    }
}

// Chip for a selected filter value; clicking it invokes onClick (shown with a close icon).
@Composable
private fun SelectedChip(
    text: String,
    onClick: () -> Unit
) {
    // The whole chip is the tap target, so a tap anywhere on it removes that filter by its type.
    PressableRow(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(wholesaleThemeColor("#FFFFFF"))
            .padding(start = 10.dp, end = 10.dp),
        onClick = onClick
    ) {
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = 170.dp)
                .padding(end = 6.dp),
            color = wholesaleThemeColor("#000000"),
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}

// The empty, load-failed and loading state screens of the wholesale page,
// each drawn as a centred layout.
@Composable
internal fun EmptyState() {
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.no_data),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 10.dp)
                .fillMaxWidth(0.34f),
            contentScale = ContentScale.Fit
        )
        Text(
            text = "暂无车源",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun LoadFailedState(onRetry: () -> Unit) {
    // The whole column is clickable, not only the retry text.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onRetry() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.no_data),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 10.dp)
                .fillMaxWidth(0.34f),
            contentScale = ContentScale.Fit
        )
        Text(
            text = "加载失败",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
        Text(
            text = "点击重试",
            modifier = Modifier.padding(top = 10.dp),
            color = colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
    }
}

@Composable
internal fun LoadingState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = R.drawable.loading2,
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 60.dp)
                .size(width = 90.dp, height = 60.dp),
            contentScale = ContentScale.Fit
        )
    }
}


@Composable
internal fun PressableRow(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The press state comes from this source, which the clickable below shares.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // indication is null, so this background swap is the only press feedback the row gives.
    val background = if (isPressed) {
        wholesalePressedColor()
    } else {
        wholesaleThemeColor("#FFFFFF")
    }
    Row(
        modifier = modifier
            .then(
                if (shape == null) {
                    Modifier.background(background)
                } else {
                    Modifier.background(background, shape)
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(contentPadding),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
private fun wholesaleThemeColor(hex: String): Color {
    // Every call collects the dark-mode flow, so every themed color recomposes when the mode
    // changes; ThemeUtil maps the hex for the current mode.
    val isDark by displayService.isDarkMode().collectAsState()
    return ThemeUtil.getComposeColor(hex, isDark)
}

@Composable
private fun wholesalePressedColor(): Color {
    // The pressed background uses the same dark-mode tracking.
    val isDark by displayService.isDarkMode().collectAsState()
    return ThemeUtil.getPressedComposeColor(isDark)
}

internal suspend fun requestWholesaleCars(param: WholesaleParam): WholesaleCarsResponse {
    // A search that is non-blank after trimming uses the search endpoint; otherwise the plain list
    // endpoint is used. Both get the same request body.
    val path = if (param.search.trim().isNotEmpty()) {
        "wholesale/search/cars"
    } else {
        "wholesale/get/cars"
    }
    val response = httpManager.post<Map<String, Any?>>(path, param.toApiRequestMap())
    // The payload may be wrapped in up to two "data" layers.
    val root = asMap(response["data"]) ?: response
    // Example: {data:{data:{cars:[…]}}} is unwrapped twice, while a flat {cars:[…]} is used as it
    // is.
    val data = asMap(root["data"]) ?: root
    return WholesaleCarsResponse(
        cars = asRecordList(data["cars"]),
        condition = asMap(data["condition"])?.toWholesaleCondition(),
        isLastPage = when {
            // isLastPage is taken from the top level first, then from the condition block. It
            // stays null when neither has the key, so an absent flag stays distinct from false.
            data.containsKey("isLastPage") -> asBoolean(data["isLastPage"])
            asMap(data["condition"])?.containsKey("isLastPage") == true -> asBoolean(asMap(data["condition"])?.get("isLastPage"))
            else -> null
        }
    )
}

/**
 * Asks for page 1 with pageSize 1 and returns the size of the cars list it gets back. Any
 * exception is logged and counted as 0.
 */
internal suspend fun requestPublishedCarsCount(userId: Long): Int {
    return try {
        val response = httpManager.post<Map<String, Any?>>(
            "wholesale/get/publishedCars",
            mapOf("userId" to userId, "currentPage" to 1L, "pageIndex" to 1L, "pageSize" to 1L)
        )
        val data = asMap(response["data"]) ?: response
        asRecordList((asMap(data["data"]) ?: data)["cars"]).size
    } catch (error: Exception) {
        logger.error("[WholesalePage] getPublishedCarsCount failed", error.message)
        0
    }
}

private fun defaultWholesaleParam(): WholesaleParam = WholesaleParam()

/**
 * currentPage and pageIndex both carry pageIndex, and each brand is sent as its own request map.
 */
private fun WholesaleParam.toApiRequestMap(): Map<String, Any?> = mapOf(
    "userId" to userId,
    "brand" to brand.map { it.toRequestMap() },
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "displacement" to displacement,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "fuel" to fuel,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "cartype" to cartype,
    "type" to type,
    "location" to location,
    "currentPage" to pageIndex,
    "pageIndex" to pageIndex,
    "pageSize" to pageSize,
    "search" to search,
    "carport" to carport,
    "sort" to sort,
    "markets" to markets
)

/**
 * The filter page receives the same map the API gets.
 */
private fun WholesaleParam.toFilterParamMap(): Map<String, Any?> = toApiRequestMap()

/**
 * Only these three condition fields are sent to the filter page.
 */
private fun WholesaleCondition.toRequestMap(): Map<String, Any?> = mapOf(
    "priceRate" to priceRate,
    "environmentalStandard" to environmentalStandard,
    "isLastPage" to isLastPage
)


/**
 * An empty price list falls back to the default condition's list, and a negative totalPages
 * becomes 0.
 */
private fun Map<String, Any?>.toWholesaleCondition(): WholesaleCondition {
  return WholesaleCondition(
    priceRate = this["priceRate"].routeStringList().ifEmpty { WholesaleCondition().priceRate },
    environmentalStandard = this["environmentalStandard"].routeStringList(),
    isLastPage = this["isLastPage"].asBoolean(),
    totalPages = this["totalPages"].asLong().toInt().coerceAtLeast(0),
  )
}

/**
 * The order here is the chip order on screen. A field makes a chip only when it is non-blank and
 * not its default, and list fields join their values with spaces. Example: priceRate '不限' gives no
 * chip, while '10' gives chip 价格 with text '10'.
 */
private fun WholesaleParam.selectedItems(): List<WholesaleSelectedItem> {
  return buildList {
    if (carport != "全部" && carport.isNotBlank()) add(WholesaleSelectedItem("全部车辆", carport))
    if (markets.isNotEmpty()) add(WholesaleSelectedItem("市场", markets.joinToString(" ")))
    if (sort != "最新上架" && sort.isNotBlank()) add(WholesaleSelectedItem("排序", sort))
    if (brand.isNotEmpty()) add(WholesaleSelectedItem("车型", brand.joinToString(" ") { it.displayName() }))
    if (priceRate != "不限" && priceRate.isNotBlank()) add(WholesaleSelectedItem("价格", priceRate))
    if (environmentalStandard.isNotEmpty()) add(WholesaleSelectedItem("排放标准", environmentalStandard.joinToString(" ")))
    if (carAge != "全部" && carAge.isNotBlank()) add(WholesaleSelectedItem("车龄", carAge))
    if (cartype.isNotEmpty()) add(WholesaleSelectedItem("类型", cartype.joinToString(" ")))
    if (vehicleMileage != "不限" && vehicleMileage.isNotBlank()) add(WholesaleSelectedItem("公里数", vehicleMileage))
    if (displacement != "不限" && displacement.isNotBlank()) add(WholesaleSelectedItem("排量", displacement))
    // Both '全部' and '不限' count as no gearbox, the same pair that normalizeDefault treats as
    // invalid.
    if (gearbox != "全部" && gearbox != "不限" && gearbox.isNotBlank()) add(WholesaleSelectedItem("变速箱", gearbox))
    if (fuel.isNotEmpty()) add(WholesaleSelectedItem("燃料类型", fuel.joinToString(" ")))
    if (zuowei.isNotEmpty()) add(WholesaleSelectedItem("座位数", zuowei.joinToString(" ")))
    if (driveMode.isNotEmpty()) add(WholesaleSelectedItem("驱动方式", driveMode.joinToString(" ")))
    if (outColor.isNotEmpty()) add(WholesaleSelectedItem("颜色", outColor.joinToString(" ")))
    if (innerColor.isNotEmpty()) add(WholesaleSelectedItem("内饰", innerColor.joinToString(" ")))
  }
}

/**
 * Each type resets its field to the value selectedItems treats as unset, so the chip disappears;
 * gearbox resets to '全部'.
 */
private fun WholesaleParam.removeSelected(type: String): WholesaleParam {
  return when (type) {
    "全部车辆" -> copy(carport = "全部")
    "市场" -> copy(markets = emptyList())
    "排序" -> copy(sort = "最新上架")
    "车型" -> copy(brand = emptyList())
    "价格" -> copy(priceRate = "不限")
    "排放标准" -> copy(environmentalStandard = emptyList())
    "车龄" -> copy(carAge = "全部")
    "类型" -> copy(cartype = emptyList())
    "公里数" -> copy(vehicleMileage = "不限")
    "排量" -> copy(displacement = "不限")
    "变速箱" -> copy(gearbox = "全部")
    "燃料类型" -> copy(fuel = emptyList())
    "座位数" -> copy(zuowei = emptyList())
    "驱动方式" -> copy(driveMode = emptyList())
    "颜色" -> copy(outColor = emptyList())
    "内饰" -> copy(innerColor = emptyList())
    else -> this
  }
}

/**
 * Resets every chip field at once; location, search and paging are kept.
 */
private fun WholesaleParam.clearSelected(): WholesaleParam {
  return copy(
    brand = emptyList(),
    cartype = emptyList(),
    priceRate = "不限",
    gearbox = "全部",
    outColor = emptyList(),
    innerColor = emptyList(),
    carAge = "全部",
    vehicleMileage = "不限",
    fuel = emptyList(),
    environmentalStandard = emptyList(),
    displacement = "不限",
    driveMode = emptyList(),
    zuowei = emptyList(),
    carport = "全部",
    sort = "最新上架",
    markets = emptyList(),
  )
}

/**
 * Route brands replace the brand list, clear the search and go to page 1. Without route brands the
 * param is returned unchanged.
 */
private fun WholesaleParam.applyRouteParams(params: Map<String, Any?>): WholesaleParam {
  val brands = params.routeBrandList()
  return if (brands.isEmpty()) this else copy(search = "", brand = brands, pageIndex = 1)
}

// Looks for brands under "brands", then "brand", then inside nested "data", "params" or "param" maps.
private fun Map<String, Any?>.routeBrandList(): List<WholesaleBrandItem> {
  this["brands"].asListValue().mapNotNull { it.asMap() }.normalizeBrandList().takeIf { it.isNotEmpty() }?.let { return it }
  this["brand"].asListValue().mapNotNull { it.asMap() }.normalizeBrandList().takeIf { it.isNotEmpty() }?.let { return it }
  // Nested maps are searched recursively in the same order, so {data:{params:{brands:[…]}}} also
  // yields the brands; the first non-empty hit wins.
  this["data"].asMap()?.routeBrandList()?.takeIf { it.isNotEmpty() }?.let { return it }
  this["params"].asMap()?.routeBrandList()?.takeIf { it.isNotEmpty() }?.let { return it }
  this["param"].asMap()?.routeBrandList()?.takeIf { it.isNotEmpty() }?.let { return it }
  return emptyList()
}

private fun Any?.toWholesaleBrandResult(): List<WholesaleBrandItem> {
  val source = asMap().orEmpty()
  // When no brand list is found, the payload map itself is treated as one brand record. A payload
  // that is not a map becomes an empty map first.
  return source.routeBrandList().ifEmpty { listOf(source).normalizeBrandList() }
}

private fun Any?.toFilterResult(base: WholesaleParam): WholesaleFilterResult {
  val source = asFilterResultSource()
  // A key present in the payload is always run through its parser, and a missing key keeps base's
  // value. brand differs: either 'brand' or 'brands' triggers a fresh routeBrandList read, which
  // may return an empty list.
  return WholesaleFilterResult(
    location = source.valueOr("location", base.location) { it.routeText(base.location) },
    brand = if (source.containsKey("brand") || source.containsKey("brands")) source.routeBrandList() else base.brand,
    cartype = source.valueOr("cartype", base.cartype) { it.routeStringList() },
    priceRate = source.valueOr("priceRate", base.priceRate) { it.routeText(base.priceRate) },
    gearbox = source.valueOr("gearbox", base.gearbox) { it.routeText(base.gearbox).normalizeDefault("全部", "全部", "不限") },
    outColor = source.valueOr("outColor", base.outColor) { it.routeStringList() },
    innerColor = source.valueOr("innerColor", base.innerColor) { it.routeStringList() },
    carAge = source.valueOr("carAge", base.carAge) { it.routeText(base.carAge) },
    environmentalStandard = source.valueOr("environmentalStandard", base.environmentalStandard) { it.routeStringList() },
    vehicleMileage = source.valueOr("vehicleMileage", base.vehicleMileage) { it.routeText(base.vehicleMileage) },
    driveMode = source.valueOr("driveMode", base.driveMode) { it.routeStringList() },
    zuowei = source.valueOr("zuowei", base.zuowei) { it.routeStringList() },
    displacement = source.valueOr("displacement", base.displacement) { it.routeText(base.displacement) },
    fuel = source.valueOr("fuel", base.fuel) { it.routeStringList() },
    markets = source.valueOr("markets", base.markets) { it.routeStringList() },
    carport = source.valueOr("carport", base.carport) { it.routeText(base.carport) },
    sort = source.valueOr("sort", base.sort) { it.routeText(base.sort) },
  )
}

private inline fun <T> Map<String, Any?>.valueOr(
  key: String,
  fallback: T,
  map: (Any?) -> T,
): T {
  // This uses containsKey, not a null check, so a key sent with null still goes through map.
  return if (containsKey(key)) map(this[key]) else fallback
}

// Uses the map itself when it has filter keys, otherwise the first nested wrapper that has them.
private fun Any?.asFilterResultSource(): Map<String, Any?> {
  val source = asMap().orEmpty()
  if (source.hasFilterResultKeys()) return source
  // Only the first of filter, data, param and params that is a map is tried. If that map lacks
  // filter keys the top-level map is returned and the later wrappers are never examined.
  val wrapped =
    source["filter"].asMap()
      ?: source["data"].asMap()
      ?: source["param"].asMap()
      ?: source["params"].asMap()
      ?: return source
  return wrapped.takeIf { it.hasFilterResultKeys() } ?: source
}

private fun Map<String, Any?>.hasFilterResultKeys(): Boolean {
  return FILTER_RESULT_KEYS.any { containsKey(it) }
}

/**
 * Example: ' 不限 ' with invalid values '全部' and '不限' trims to '不限' and returns the default.
 */
private fun String.normalizeDefault(
  defaultValue: String,
  vararg invalidValues: String,
): String {
  val value = trim()
  return if (value.isBlank() || invalidValues.any { it == value }) {
    defaultValue
  } else {
    value
  }
}

/**
 * Example: '10.50' gives '10.5万以上'; text with no number is returned unchanged.
 */
internal fun String.priceLabel(): String {
  val n = numberText()
  return if (n.isNullOrBlank()) this else "${n}万以上"
}

/**
 * Example: '2.0T' gives '2L'.
 */
internal fun String.displacementLabel(): String {
  val n = numberText()
  return if (n.isNullOrBlank()) this else "${n}L"
}

private fun String.numberText(): String? {
  val source = trim()
  if (source.isBlank()) return null
  // Only the first number counts, sign included: '1.5-2.0' yields '1.5'.
  val match =
    Regex("""[-+]?\d+(?:\.\d+)?""").find(source)
      ?: return null
  // stripTrailingZeros drops a '.0', and toPlainString keeps '100' from printing as '1E+2'.
  return match.value.toDoubleOrNull()?.toBigDecimal()?.stripTrailingZeros()?.toPlainString()
}
