/*
 * Renders one store's preview page. The page has a header image, a fading overlay nav bar, a
 * pull-to-refresh list of the store's cars, an agency badge, and dialogs for the agency request,
 * VIP upgrade and phone consulting. Scroll position, tab, filter params, loaded cars and ask-sell
 * state are read from caches under one key built from store id, owner and route kind, and written
 * back as the page leaves. Shop info is fetched on the IO dispatcher, and the first page of cars
 * loads only when the cache held none. reloadCars orders competing loads with a version counter
 * and a pending-params slot that is replayed once the running load ends. The lower half turns
 * loosely typed maps, JSONObjects and JSON strings into query params, filter chips, request bodies
 * and paged results, with lenient asX helpers that fall back to defaults instead of throwing.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.Composable
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.models.ShopCar
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.ColorPickerPanel
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.stores.stores.components.item.ShopStoresComponentsItemPage
import cn.valrorio.shop.services.ShopCarQueryParams
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Shop
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.components.ColorPickerOpenOptions
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import java.util.Calendar
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.input.nestedscroll.nestedScroll
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import cn.valrorio.common.services.displayService
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import cn.valrorio.shop.services.ShopCarBrandSelection
import org.json.JSONArray
import cn.valrorio.common.models.BusinessServiceItem
import org.json.JSONObject

internal val storesLogger = Logger("ShopStoresPage")

/**
 * Values that mean "no choice" for any filter. Every normalizer maps them to the field's default
 * or drops them from lists, so neither word reaches a request body or a selected-filter chip.
 */
private val neutralStoreFilterValues = setOf("不限", "全部")

/**
 * Route params may wrap the real arguments under "data". onNavigate receives a page path and its
 * argument map, and is used both for car details and for the VIP page.
 */
@Composable
fun ShopStoresPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Uses params["data"] when asMap can turn it into a map (a Map, a JSONObject or a JSON object
    // string), otherwise params itself. For example, {"data": "{\"storeId\": 5}"} yields a route
    // map whose storeId is 5.
    val routeData = remember(params) { params["data"].asMap() ?: params }
    // An explicit "storeId" wins, then the storeId of the route's "shop" object, then 0. A string
    // "12" parses to 12, while "abc" falls back to the shop's value because asLong returns its
    // default for unparsable strings.
    val storeId = remember(routeData) { routeData["storeId"].asLong(routeData["shop"].asShopOrNull()?.storeId?.toLong() ?: 0L) }
    val storeOwner = remember(routeData) { routeData["storeOwner"].asLong(routeData["shop"].asShopOrNull()?.storeOwner?.toLong() ?: 0L) }
    // True only for the exact string "搜索". Any other value, or a missing key, gives false.
    val isSearchRoute = remember(routeData) { routeData["type"].asString() == "搜索" }
    val isWidecity = remember(routeData) { routeData["isWidecity"].asBoolean() }
    // Clamped to 0..3, so 7 becomes 3, -1 becomes 0, and a missing value becomes 0.
    val fuzzyPriceType = remember(routeData) { routeData["fuzzyPriceType"].asInt().coerceIn(0, 3) }
    // Key shared by every StorePreview cache on this page, for example "42:7:false". Revisiting
    // the same store by the same route kind restores the earlier state, while a search-route visit
    // keeps state of its own.
    val tabCacheKey = remember(storeId, storeOwner, isSearchRoute) { "$storeId:$storeOwner:$isSearchRoute" }
    // A triple of page scroll, first visible list index and that item's offset. It is used only to
    // seed the two scroll states below; later positions are written by the snapshotFlow effect and
    // the dispose effect.
    val cachedScroll = remember(tabCacheKey) { StorePreviewScrollCache.get(tabCacheKey) }
    val pageScrollState = rememberScrollState(cachedScroll.first)
    val listState = rememberLazyListState(cachedScroll.second, cachedScroll.third)
    val commentListState = rememberScrollState()
    val dateController = remember { DatePickerController() }
    val colorController = remember { ColorPickerController() }
    val cachedData = remember(tabCacheKey) { StorePreviewDataCache.get(tabCacheKey) }

    // A paged source of 10 cars per page, keyed by carId. When the cache already holds loaded data
    // it is seeded at once as page 1, so the list does not wait for the network on a return visit.
    val smoothList = remember(tabCacheKey) {
        SmoothPagedListDataSource<ShopCar>(10, true, true) { car -> car.carId }.also { list ->
            if (cachedData.loaded) {
                list.initialize(StoreBillsResult(cachedData.cars, cachedData.condition, cachedData.stockCount).toSmoothPage(1))
            }
        }
    }
    // Keyed on params, so new route params reset the shop to the one passed in the route. The load
    // effect later replaces it with freshly fetched info, or with null.
    val shopState = remember(params) { mutableStateOf(routeData["shop"].asShopOrNull()) }
    var shop by shopState
    // Saveable, so it survives configuration changes. It is first read from the tab cache for this
    // key.
    var selectedTab by rememberSaveable(storeId, storeOwner, isSearchRoute) { mutableIntStateOf(StorePreviewTabCache.get(tabCacheKey)) }
    val soldCountState = remember { mutableIntStateOf(cachedData.soldCount) }
    var soldCount by soldCountState
    // Prefers a positive cached count, then the route shop's stockCount, and finally 0 when there
    // is no shop.
    val stockCountState = remember { mutableIntStateOf(if (cachedData.stockCount > 0) cachedData.stockCount else shop?.stockCount ?: 0) }
    var stockCount by stockCountState
    val carsState = remember { mutableStateOf(cachedData.cars) }
    var cars by carsState
    val conditionState = remember { mutableStateOf(cachedData.condition) }
    var condition by conditionState
    val searchTextState = remember { mutableStateOf("") }
    var searchText by searchTextState
    val queryParamsState = remember {
        mutableStateOf((StorePreviewParamsCache.get(tabCacheKey) ?: ShopCarQueryParams()).normalizeStoreFilterDefaults())
    }
    var queryParams by queryParamsState
    // Starts true only when nothing was cached, so cached content is shown without a loading
    // phase.
    val loadingState = remember { mutableStateOf(!cachedData.loaded) }
    var loading by loadingState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    var isOpen by remember { mutableStateOf(false) }
    val pageIndexState = remember { mutableIntStateOf(cachedData.pageIndex) }
    var pageIndex by pageIndexState
    // Each first-page request takes the next version. loadFirstCarsPage drops a result whose
    // version no longer equals this counter, so the newest request is the only one applied. The
    // counter is keyed on tabCacheKey, so another store starts again at 0.
    val requestVersionState = remember(tabCacheKey) { mutableIntStateOf(0) }
    var requestVersion by requestVersionState
    // Bumped after a reload that was applied. The effect keyed on it scrolls the list to the top
    // one frame later. The initial 0 means the effect does nothing on first composition, which
    // keeps the cached scroll position.
    val stockListTopResetVersionState = remember(tabCacheKey) { mutableIntStateOf(0) }
    var stockListTopResetVersion by stockListTopResetVersionState
    // Holds the newest filter params that arrived while the shop was unknown or a load was
    // running. The load effect or reloadCars' finally block takes them out and replays them.
    val pendingReloadParamsState = remember(tabCacheKey) { mutableStateOf<ShopCarQueryParams?>(null) }
    var pendingReloadParams by pendingReloadParamsState
    var previewImageUrl by remember { mutableStateOf("") }
    // Restored from the ask-sell cache, or built from the shop's location when the cache has
    // nothing for this key.
    val askSellStateHolder = remember(tabCacheKey) { mutableStateOf(StorePreviewAskSellCache.get(tabCacheKey) ?: defaultAskSellState(shop)) }
    var askSellState by askSellStateHolder
    var showAgentConfirm by remember { mutableStateOf(false) }
    var showAgentSuccess by remember { mutableStateOf(false) }
    var showVip by remember { mutableStateOf(false) }
    var vipMessage by remember { mutableStateOf("") }
    var showPhoneConsult by remember { mutableStateOf(false) }
    var pendingShakeKey by remember(tabCacheKey) { mutableStateOf(StorePreviewShakeCache.get(tabCacheKey)) }
    var returnShakeSignal by remember { mutableLongStateOf(0L) }
    var alertLink by remember(tabCacheKey) { mutableStateOf("") }
    var time by remember(tabCacheKey) { mutableLongStateOf(0L) }

    // The filter chips for the current params, recomputed only when queryParams changes identity.
    val selectedItems = remember(queryParams) { queryParams.toStoreSelectedItems() }
    // derivedStateOf recomposes readers only when the boolean flips, not on every scrolled pixel.
    val showTop by remember { derivedStateOf { pageScrollState.value > 0 || listState.firstVisibleItemIndex > 0 } }

    // Runs when the page leaves composition or storeId changes. The delegated locals are read at
    // dispose time, so the latest params and list are cached. loaded is stored as !loading, so a
    // page left mid-load fetches again on the next visit instead of trusting partial data.
    DisposableEffect(storeId) {
        onDispose {
            StorePreviewParamsCache.set(tabCacheKey, queryParams)
            StorePreviewDataCache.set(
                tabCacheKey,
                StorePreviewData(
                    cars = cars,
                    condition = condition,
                    pageIndex = pageIndex,
                    soldCount = soldCount,
                    stockCount = stockCount,
                    loaded = !loading
                )
            )
        }
    }

    // Keyed on Unit, so the tab and the ask-sell form are saved only when the page leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            StorePreviewTabCache.set(tabCacheKey, selectedTab)
            StorePreviewAskSellCache.set(tabCacheKey, askSellState)
        }
    }

    // Reruns whenever the store identity or route kind changes. It fetches the shop, restores
    // ask-sell state, loads the sold count, optionally loads page 1, and then replays any filter
    // change that arrived meanwhile.
    LaunchedEffect(storeId, storeOwner, isSearchRoute) {
        if (!cachedData.loaded) {
            loading = true
        }
        // A null shop skips the sold count and car loading, but loading is still cleared below.
        val loadedShop = withContext(Dispatchers.IO) {
            reloadShopInfo(storeId, routeData, isSearchRoute, storeOwner)
        }
        shop = loadedShop
        // The cached form wins. Otherwise the default is rebuilt from the loaded shop, because the
        // route shop may have lacked a location.
        updateAskSellState(tabCacheKey, askSellStateHolder, StorePreviewAskSellCache.get(tabCacheKey) ?: defaultAskSellState(loadedShop))
        if (loadedShop != null) {
            stockCount = loadedShop.stockCount
            searchText = queryParams.search
            loadSoldCount(tabCacheKey, soldCountState, loadedShop)
            // Skipped when the cache had data. The version is bumped before the request, so the
            // result of any older in-flight request is discarded at the version check.
            if (!cachedData.loaded) {
                val version = requestVersion + 1
                requestVersion = version
                smoothList.beginFirstPage()
                loadFirstCarsPage(smoothList, isWidecity, requestVersionState, tabCacheKey, conditionState, carsState, pageIndexState, stockCountState, soldCountState, loadedShop, queryParams, version)
            }
        }
        // Cleared before the pending params are replayed. reloadCars defers while loading is true,
        // so replaying first would only park the params again.
        loading = false
        val pending = pendingReloadParams
        if (pending != null) {
            pendingReloadParams = null
            // force is true because reloadCars stored these params in queryParamsState before
            // parking them. A non-forced call would find them equal to the current params and
            // return without loading.
            reloadCars(tabCacheKey, smoothList, scope, queryParamsState, searchTextState, shopState, pendingReloadParamsState, loadingState, refreshingState, requestVersionState, listState, pageScrollState, isWidecity, conditionState, carsState, pageIndexState, stockCountState, soldCountState, stockListTopResetVersionState, pending, true)
        }
    }

    LaunchedEffect(stockListTopResetVersion) {
        // The initial value 0 means no reset was requested. Returning here keeps the restored
        // scroll position on first composition.
        if (stockListTopResetVersion <= 0) return@LaunchedEffect
        // wait one frame so the list has laid out the new items
        withFrameNanos { }
        listState.scrollToItem(0)
        // Only the list part of the cached position is reset to 0,0. The outer page scroll is kept
        // as it is.
        StorePreviewScrollCache.set(tabCacheKey, pageScrollState.value, 0, 0)
    }

    // Emits on every change to any of the three values, so the cache follows the scroll
    // continuously rather than only at dispose. The collection is cancelled when the key changes
    // or the page leaves.
    LaunchedEffect(tabCacheKey) {
        snapshotFlow { Triple(pageScrollState.value, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) }
            .collect { (scroll, index, offset) ->
                StorePreviewScrollCache.set(tabCacheKey, scroll, index, offset)
            }
    }

    // The state objects are part of the keys, so replacing one of them first saves the old
    // object's position under the same cache key.
    DisposableEffect(tabCacheKey, pageScrollState, listState) {
        onDispose {
            StorePreviewScrollCache.set(tabCacheKey, pageScrollState.value, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
        }
    }

    LaunchedEffect(returnShakeSignal) {
        if (returnShakeSignal > 0L) {
            // re-apply the pending shake key after a return signal
            pendingShakeKey = pendingShakeKey
        }
    }

    // navAlpha is either 0 or 1 and switches as soon as the outer page scroll leaves 0; there is
    // no gradual fade value.
    val showNavTitle by remember { derivedStateOf { pageScrollState.value > 0 } }
    val density = LocalDensity.current
    // The status bar inset is converted from pixels to dp, and the top bar adds 44dp below it. The
    // Spacer below reserves this height so the list starts under the overlay nav.
    val statusBarTop = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
    val topBarHeight = statusBarTop + 44.dp

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // A blank or missing storeBg falls back to the portrait_bg drawable, which also serves as
        // placeholder and error image. It is composed first, so everything after it draws on top.
        AsyncImage(
            model = shop?.storeBg?.takeUnless { it.isBlank() } ?: R.drawable.portrait_bg,
            contentDescription = null,
            modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().height(125.dp),
            placeholder = painterResource(R.drawable.portrait_bg),
            error = painterResource(R.drawable.portrait_bg),
            contentScale = ContentScale.Crop
        )

        Column(Modifier.fillMaxSize()) {
            Spacer(Modifier.height(topBarHeight))
            // Refresher takes the height left under the spacer through weight(1f). A pull hands
            // every shared state to refreshCarsByPull, which works on the same version counter and
            // pending slot as reloadCars.
            Refresher(refreshing = refreshing, onRefresh = { refreshCarsByPull(smoothList, scope, shopState, loadingState, refreshingState, requestVersionState, queryParamsState, isWidecity, tabCacheKey, conditionState, carsState, pageIndexState, stockCountState, soldCountState, pendingReloadParamsState, searchTextState, listState, pageScrollState, stockListTopResetVersionState) }, modifier = Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize()
                ) {
                    items(cars) { item ->
                        // A car opens its details: the citywide page for a citywide shop, else the shop's, with its store and sbId.
                        val open = {
                            if (isWidecity) onNavigate("pages/discover/citywide/details/details", mapOf("id" to item.sbId, "showShop" to false))
                            else onNavigate("pages/shop/stores/details/details", mapOf("storeId" to (shop?.storeId?.toLong() ?: storeId), "sbId" to item.sbId))
                        }
                        // The item page receives its data as a map holding the car, the clamped
                        // fuzzyPriceType and the open lambda under "onItemClick".
                        ShopStoresComponentsItemPage(mapOf("item" to item, "fuzzyPriceType" to fuzzyPriceType, "onItemClick" to open), onNavigate = onNavigate)
                    }
                }
            }
        }

        // Composed after the list, so the nav stays above the scrolling content.
        StorePreviewOverlayNav(shop.storeNameOrDefault(), if (showNavTitle) 1f else 0f, statusBarTop, onBack, Modifier.align(Alignment.TopStart))

        // Shown only when the shop reports an agency. It sits 140dp above the bottom-left corner,
        // and a tap opens the agency confirmation.
        if (shop.hasAgency()) {
            Image(
                painter = painterResource(R.drawable.agency_car),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 0.dp, bottom = 140.dp)
                    .align(Alignment.BottomStart)
                    .size(72.dp)
                    .clickable { showAgentConfirm = true }
            )
        }

        // A full-screen dim overlay is shown whenever a preview URL is set. A tap anywhere clears
        // the URL, which removes the overlay. The image takes 80% of the width and keeps its
        // aspect ratio.
        if (previewImageUrl.isNotBlank()) {
            Box(
                Modifier.fillMaxSize().background(Color(0x66000000)).clickable { previewImageUrl = "" },
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(
                    model = previewImageUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(0.8f),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // The dialog closes before the request starts. Success opens the success notice. Any
        // exception, including the one curPostAgent throws for a non-200 answer, opens the VIP
        // dialog with the exception message.
        if (showAgentConfirm) {
            ConfirmDialog("确定申请成为此店铺代理吗？", confirmText = "确定申请", onDismiss = { showAgentConfirm = false }, onConfirm = {
                showAgentConfirm = false
                scope.launch {
                    runCatching { curPostAgent(shop) }
                        .onSuccess { showAgentSuccess = true }
                        .onFailure {
                            vipMessage = it.message.orEmpty()
                            showVip = true
                        }
                }
            })
        }

        if (showAgentSuccess) {
            ConfirmDialog("申请成功，请等待店铺创建人审核通知。", confirmText = "我知道了", showCancel = false, onDismiss = { showAgentSuccess = false }, onConfirm = { showAgentSuccess = false })
        }

        // A blank message, such as the empty one from a null shop, falls back to the default
        // prompt. Confirming closes the dialog and navigates to the VIP page with no arguments.
        if (showVip) {
            ConfirmDialog(vipMessage.ifBlank { "请先升级VIP" }, confirmText = "立即升级VIP", onDismiss = { showVip = false }, onConfirm = { showVip = false; onNavigate("pages/payment/vip/vip", emptyMap()) })
        }

        if (showPhoneConsult) {
            // Confirming only closes the dialog; no call is placed from here.
            ConfirmDialog("对方暂未添加微信，请电话咨询。", cancelText = "取消", confirmText = "电话咨询", onDismiss = { showPhoneConsult = false }, onConfirm = { showPhoneConsult = false })
        }

        LabelDatePicker(dateController)

        // The picker always edits the ask-sell form's carColor. Each change goes through
        // updateAskSellState with the cache key, so the new colour is stored for this store.
        ColorPickerPanel(
            controller = colorController,
            level = 2,
            color = askSellState.carColor,
            onChange = { color -> updateAskSellState(tabCacheKey, askSellStateHolder, askSellState.copy(carColor = color)) }
        )
    }
}

// Throws with the server's message unless the join request answers 200.
private suspend fun curPostAgent(shop: Shop?) {
    val response = shop?.let { applyAgencyResponse(it) }
    // A null shop sends no request: null is not 200, and asString of a null message is "", so the
    // caller shows the default VIP text. A response whose message is not a string also gives an
    // empty message.
    if (response?.responseCode() != 200) throw IllegalStateException(response?.get("msg").asString())
}

// Loads page 1 and resets the data source; returns false if the load failed or a newer reload superseded it.
internal suspend fun loadFirstCarsPage(
    source: SmoothPagedListDataSource<ShopCar>,
    isWidecity: Boolean,
    pageCounter: MutableIntState,
    searchKey: String,
    conditionState: MutableState<StoreCondition>,
    carsState: MutableState<List<ShopCar>>,
    countState: MutableIntState,
    pageIndexState: MutableIntState,
    pageSizeState: MutableIntState,
    shop: Shop,
    params: ShopCarQueryParams,
    requestedPage: Int,
): Boolean {
    // Always requests page 1 on the IO dispatcher. A null result returns false before any state or
    // source is touched.
    val result = withContext(Dispatchers.IO) {
        fetchCarsPage(isWidecity, shop, 1, params)
    } ?: return false
    // requestedPage carries the version the caller took. For example, a request made as version 3
    // that returns after the counter reached 4 is dropped.
    if (requestedPage != pageCounter.value) return false

    // The source is reset to this result as page 1, then the same result and the caller's states
    // go to applySmoothPageState under the cache key.
    source.initialize(result.toSmoothPage(1))
    applySmoothPageState(
        dataSource = source,
        cacheKey = searchKey,
        conditionState = conditionState,
        carsState = carsState,
        pageState = countState,
        totalCountState = pageIndexState,
        soldCountState = pageSizeState,
        result = result,
    )
    return true
}

/**
 * Applies new filter params and reloads page 1 unless they match the current ones. While no shop
 * is known or a load is running, the params are stored and replayed later. Otherwise it starts a
 * load in scope and scrolls to the top once the result is applied.
 */
internal fun reloadCars(
    tabCacheKey: String,
    smoothList: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    queryParamsState: MutableState<ShopCarQueryParams>,
    searchTextState: MutableState<String>,
    shopState: MutableState<Shop?>,
    pendingReloadParamsState: MutableState<ShopCarQueryParams?>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    requestVersionState: MutableIntState,
    listState: LazyListState,
    pageScrollState: ScrollState,
    isWidecity: Boolean,
    conditionState: MutableState<StoreCondition>,
    carsState: MutableState<List<ShopCar>>,
    pageIndexState: MutableIntState,
    stockCountState: MutableIntState,
    soldCountState: MutableIntState,
    stockListTopResetVersionState: MutableIntState,
    params: ShopCarQueryParams,
    force: Boolean,
) {
    // Both sides are normalized and set to page 1, so paging position and neutral spellings do not
    // count as a change. For example, gearbox "不限" on page 3 equals the current gearbox "全部", and
    // the call returns early.
    val normalizedParams = params.normalizeStoreFilterDefaults().copy(pageIndex = 1)
    // Skip reloading when the effective filter has not changed, unless forced.
    if (!force && normalizedParams == queryParamsState.value.normalizeStoreFilterDefaults().copy(pageIndex = 1)) {
        return
    }
    // State, cache and search text are updated before the shop and loading checks, so even a
    // deferred reload shows the new search text and survives leaving the page.
    queryParamsState.value = normalizedParams
    StorePreviewParamsCache.set(tabCacheKey, normalizedParams)
    searchTextState.value = normalizedParams.search
    val currentShop = shopState.value
    // A storeId of 0 or less is treated the same as no shop, because the request needs a real
    // store id.
    if (currentShop == null || currentShop.storeId <= 0) {
        // No shop yet; remember the params so they are applied once it is known.
        pendingReloadParamsState.value = normalizedParams
        return
    }
    if (loadingState.value || refreshingState.value) {
        // A load is in flight; keep the newest params and reload them once it finishes.
        pendingReloadParamsState.value = normalizedParams
        // Bumping the version makes the running load's result stale, so it is dropped at the
        // version check, and invalidate resets the data source for the deferred reload.
        requestVersionState.intValue = requestVersionState.intValue + 1
        smoothList.invalidate()
        return
    }
    // This load's version. Later reloads or refreshes raise the counter past it, which cancels its
    // scroll-to-top and the applying of its result.
    val currentRequestVersion = requestVersionState.intValue + 1
    requestVersionState.intValue = currentRequestVersion
    smoothList.beginFirstPage()
    // Set before launching, so calls made during the load take the deferred branch instead of
    // starting a parallel load.
    loadingState.value = true
    scope.launch {
        try {
            val loaded = loadFirstCarsPage(
                smoothList,
                isWidecity,
                requestVersionState,
                tabCacheKey,
                conditionState,
                carsState,
                pageIndexState,
                stockCountState,
                soldCountState,
                currentShop,
                normalizedParams,
                currentRequestVersion,
            )
            // Only scroll back to the top if this is still the latest request.
            if (loaded && currentRequestVersion == requestVersionState.intValue) {
                listState.scrollToItem(0)
                StorePreviewScrollCache.set(tabCacheKey, pageScrollState.value, 0, 0)
                // Triggers the effect that scrolls to the top again after one frame, once the new
                // items are laid out.
                stockListTopResetVersionState.intValue = stockListTopResetVersionState.intValue + 1
            }
        } finally {
            // Runs on success, failure or cancellation. loading is cleared first so the replayed
            // call is not deferred again, and force is needed because the parked params already
            // equal queryParamsState. Replays stop once no params are pending.
            loadingState.value = false
            val pendingParams = pendingReloadParamsState.value
            if (pendingParams != null) {
                pendingReloadParamsState.value = null
                reloadCars(
                    tabCacheKey,
                    smoothList,
                    scope,
                    queryParamsState,
                    searchTextState,
                    shopState,
                    pendingReloadParamsState,
                    loadingState,
                    refreshingState,
                    requestVersionState,
                    listState,
                    pageScrollState,
                    isWidecity,
                    conditionState,
                    carsState,
                    pageIndexState,
                    stockCountState,
                    soldCountState,
                    stockListTopResetVersionState,
                    pendingParams,
                    true,
                )
            }
        }
    }
}

// Top bar over the store preview: its background and title fade in with navAlpha,
// and the back button switches to the light icon while the bar is still transparent.
@Composable
private fun StorePreviewOverlayNav(
    title: String,
    navAlpha: Float,
    statusBarHeight: Dp,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val backgroundColor = colorResource(R.color.color_FFFFFF).copy(alpha = navAlpha)
    // When navAlpha is at most 0.01 the bar is transparent over the header image, so the white
    // text and the return2 icon are used. Dark system theme selects them at any alpha.
    val isDark = androidx.compose.foundation.isSystemInDarkTheme() || navAlpha <= 0.01f
    val textColor = if (isDark) Color.White else Color.Black
    val iconRes = if (isDark) R.drawable.return2 else R.drawable.return_icon
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(statusBarHeight + 44.dp)
                .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(top = statusBarHeight)
                    .fillMaxWidth(0.92f)
                    .height(32.dp)
                    .padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AutoSizeStoreName(
                text = title,
                color = colorResource(R.color.color_000000).copy(alpha = navAlpha),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The back control is a separate row at the top end, 5dp below the status bar and 30dp
        // tall, so the title row and back button overlap without pushing each other.
        Row(
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = statusBarHeight + 5.dp)
                    .height(30.dp)
                    .pressEffectClickable(
                        position = PressPosition.Right,
                        tightSides = setOf(PressSide.Left),
                        edgeContentInset = 15.dp,
                        onClick = onBack,
                    ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = androidx.compose.ui.res.painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
            Text(
                text = "返回",
                modifier = Modifier.padding(start = 5.dp),
                color = textColor,
                fontSize = cn.valrorio.common.services.getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun AutoSizeStoreName(
    text: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // lineHeight stays at 23sp while autoSize shrinks the font, so the row height does not change
    // with the length of the name.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = getDisplayService().getFontSize(20f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp
        ),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
        // Shrinks the name in half-sp steps until it fits on one line
        autoSize = TextAutoSize.StepBased(
            minFontSize = getDisplayService().getFontSize(8f).sp,
            maxFontSize = getDisplayService().getFontSize(20f).sp,
            stepSize = 0.5.sp
        )
    )
}

/**
 * The title is fixed and the confirm label is drawn in red. onDismiss serves both the cancel
 * button and an outside tap or back press, and the cancel button is omitted when showCancel is
 * false.
 */
@Composable
private fun ConfirmDialog(text: String, cancelText: String = "取消", confirmText: String = "确定", showCancel: Boolean = true, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, title = { Text("提示") }, text = { Text(text) }, confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = Color(0xFFC40000)) } }, dismissButton = { if (showCancel) TextButton(onClick = onDismiss) { Text(cancelText) } })
}

/**
 * A new ask-sell form with only the location pre-filled; every other field keeps AskSellState's
 * defaults.
 */
internal fun defaultAskSellState(shop: Shop?) = AskSellState(carLocation = defaultStoreLocationText(shop))
private fun defaultStoreLocationText(shop: Shop?): String {
    val location = shop?.storeLocation ?: return ""
    val provinceName = location.province.toShortLocationName()
    val cityName = location.city.toShortLocationName()
    // For example, "广东省" and "广州市" give "广东-广州". "北京市" for both gives "北京". A blank city gives the
    // province alone. A shop without storeLocation gives "".
    return when {
        provinceName.isBlank() && cityName.isBlank() -> ""
        provinceName == cityName || cityName.isBlank() -> provinceName
        else -> "$provinceName-$cityName"
    }
}

/**
 * The user id comes from the shop's uinfo, and the store id is the target. Text fields are
 * trimmed; sex and hadWx are sent as they are. The source label is fixed with source id 0, and the
 * car fields are nested under "bill" with the same userId.
 */
internal fun AskSellState.toAskSellRequest(shop: Shop): Map<String, Any?> {
    val userId = shop.uinfo.userId
    return mapOf(
        "userId" to userId,
        "targetId" to shop.storeId,
        "nickname" to nickname.trim(),
        "sex" to sex,
        "phone" to phone.trim(),
        "wechat" to wechat.trim(),
        "wx" to wx.trim(),
        "hadWx" to hadWx,
        "remarks" to remarks.trim(),
        "customerSource" to "车商记",
        "customerSourceId" to 0,
        "bill" to mapOf(
            "userId" to userId,
            "carSystem" to carSystem.trim(),
            "carBrandId" to carBrandId.trim(),
            "carSeriesId" to carSeriesId.trim(),
            "carId" to carId.trim(),
            "carMotor" to carMotor.trim(),
            "carGearbox" to carGearbox.trim(),
            "environmentalStandard" to environmentalStandard.trim(),
            "driveMode" to driveMode.trim(),
            "zuoweishu" to zuoweishu.trim(),
            "firstLicenceDate" to firstLicenceDate.trim(),
            "vehicleMileage" to vehicleMileage.trim(),
            "carColor" to carColor.trim(),
            "licenseAttribution" to licenseAttribution.trim(),
            "carLocation" to carLocation.trim()
        )
    )
}

// Strips the first matching administrative suffix, unless the name is only that suffix.
private fun String.toShortLocationName(): String {
    val value = trim()
    // The more specific suffixes come first, so "新疆维吾尔自治区" loses the whole "维吾尔自治区" rather than
    // just "自治区". The length check leaves a name such as "市" unchanged.
    val suffix = listOf("壮族自治区", "回族自治区", "维吾尔自治区", "自治区", "特别行政区", "省", "市")
        .firstOrNull { value.endsWith(it) && value.length > it.length }
    return suffix?.let { value.dropLast(it.length) } ?: value
}

/**
 * Normalizes first, so neutral words become defaults and list filters are cleaned. saleStatus is
 * fixed to "库存", pageSize is 10 to match the paging math below, and version is "V2". Brands go out
 * as route maps.
 */
internal fun ShopCarQueryParams.toStoreRequestBody(userId: Int, storeId: Int, page: Int): Map<String, Any?> {
    val normalizedQuery = normalizeStoreFilterDefaults()
    val body = mapOf(
        "userId" to userId,
        "storeId" to storeId,
        "brand" to normalizedQuery.brand.map { it.toRouteMap() },
        "gearbox" to normalizedQuery.gearbox,
        "outColor" to normalizedQuery.outColor,
        "innerColor" to normalizedQuery.innerColor,
        "markets" to normalizedQuery.markets,
        "carAge" to normalizedQuery.carAge,
        "displacement" to normalizedQuery.displacement,
        "environmentalStandard" to normalizedQuery.environmentalStandard,
        "fuel" to normalizedQuery.fuel,
        "driveMode" to normalizedQuery.driveMode,
        "zuowei" to normalizedQuery.zuowei,
        "vehicleMileage" to normalizedQuery.vehicleMileage,
        "priceRate" to normalizedQuery.priceRate,
        "cartype" to normalizedQuery.cartype,
        "carport" to normalizedQuery.carport,
        "sort" to normalizedQuery.sort,
        "saleStatus" to "库存",
        "currentPage" to page,
        "pageSize" to 10,
        "version" to "V2"
    )
    // search is sent only when non-blank after trimming. "  " is omitted, and " 宝马 " is sent as
    // "宝马".
    return if (normalizedQuery.search.trim().isEmpty()) {
        body
    } else {
        body + ("search" to normalizedQuery.search.trim())
    }
}

/**
 * Builds chips for filters that differ from their defaults. Sort appears only when it is not
 * "最新上架". Markets show as a count, so three ids give "已选3家". Each brand chip joins brand and
 * series with a space, skipping blank parts.
 */
private fun ShopCarQueryParams.toStoreSelectedItems(): List<StoreSelectedItem> {
    val normalizedQuery = normalizeStoreFilterDefaults()
    val items = mutableListOf<StoreSelectedItem>()
    if (normalizedQuery.sort != "最新上架") {
        items += StoreSelectedItem("排序", listOf(normalizedQuery.sort))
    }
    if (normalizedQuery.cartype.isNotEmpty()) {
        items += StoreSelectedItem("类型", normalizedQuery.cartype)
    }
    if (normalizedQuery.markets.isNotEmpty()) {
        items += StoreSelectedItem("市场店铺", listOf("已选${normalizedQuery.markets.size}家"))
    }
    if (normalizedQuery.brand.isNotEmpty()) {
        val brandItems = normalizedQuery.brand
            .map { selection -> listOf(selection.brand, selection.series).filter { it.isNotBlank() }.joinToString(" ") }
            .filter { it.isNotBlank() }
        if (brandItems.isNotEmpty()) {
            items += StoreSelectedItem("车辆品牌", brandItems)
        }
    }
    // Each call skips the field's own default plus the shared neutral words. Colours, fuel and
    // similar list fields pass no extra ignore set.
    items.addStoreSelected("变速箱", normalizedQuery.gearbox, setOf("全部"))
    items.addStoreSelected("价格", normalizedQuery.priceRate, setOf("不限"))
    items.addStoreSelected("排量", normalizedQuery.displacement, setOf("不限"))
    items.addStoreSelected("外观", normalizedQuery.outColor)
    items.addStoreSelected("内饰", normalizedQuery.innerColor)
    items.addStoreSelected("车龄", normalizedQuery.carAge, setOf("全部"))
    items.addStoreSelected("燃料类型", normalizedQuery.fuel)
    items.addStoreSelected("排放标准", normalizedQuery.environmentalStandard)
    items.addStoreSelected("公里数", normalizedQuery.vehicleMileage, setOf("不限"))
    items.addStoreSelected("驱动方式", normalizedQuery.driveMode)
    items.addStoreSelected("座位数", normalizedQuery.zuowei)
    items.addStoreSelected("全部车辆", normalizedQuery.carport, setOf("全部"))
    // Drops any chip whose value list is empty, such as a brand group left with no text.
    return items.filter { it.value.isNotEmpty() }
}

/**
 * Wraps a single value in a list so scalar filters share the list rules below.
 */
private fun MutableList<StoreSelectedItem>.addStoreSelected(
    type: String,
    value: String,
    ignored: Set<String> = emptySet()
) {
    addStoreSelected(type, listOf(value), ignored)
}

/**
 * Values are trimmed, stripped of blanks, ignored and neutral words, and deduplicated; a chip is
 * added only if something remains. For example, [" 红 ", "红", "全部"] gives one chip with ["红"].
 */
private fun MutableList<StoreSelectedItem>.addStoreSelected(
    type: String,
    values: List<String>,
    ignored: Set<String> = emptySet()
) {
    val selected = values
        .map { it.trim() }
        .filter { it.isNotBlank() && it !in ignored && it !in neutralStoreFilterValues }
        .distinct()
    if (selected.isNotEmpty()) {
        add(StoreSelectedItem(type, selected))
    }
}

/**
 * Scalar filters get their defaults, list filters are cleaned, and a blank or neutral sort becomes
 * "最新上架". brand, markets, search and pageIndex are left untouched. A second pass changes nothing,
 * which is why reloadCars can compare normalized copies.
 */
internal fun ShopCarQueryParams.normalizeStoreFilterDefaults(): ShopCarQueryParams {
    return copy(
        gearbox = gearbox.normalizeStoreFilterValue("全部"),
        outColor = outColor.normalizeStoreFilterList(),
        innerColor = innerColor.normalizeStoreFilterList(),
        carAge = carAge.normalizeStoreFilterValue("全部"),
        environmentalStandard = environmentalStandard.normalizeStoreFilterList(),
        fuel = fuel.normalizeStoreFilterList(),
        driveMode = driveMode.normalizeStoreFilterList(),
        zuowei = zuowei.normalizeStoreFilterList(),
        cartype = cartype.normalizeStoreFilterList(),
        carport = carport.normalizeStoreFilterValue("全部"),
        displacement = displacement.normalizeStoreFilterValue("不限"),
        vehicleMileage = vehicleMileage.normalizeStoreFilterValue("不限"),
        priceRate = priceRate.normalizeStoreFilterValue("不限"),
        sort = sort.trim().takeIf { it.isNotBlank() && it !in neutralStoreFilterValues } ?: "最新上架"
    )
}

/**
 * For example, " 不限 " with default "全部" gives "全部", so gearbox values written as either neutral
 * word end up the same.
 */
private fun String.normalizeStoreFilterValue(defaultValue: String): String {
    val value = trim()
    return if (value.isBlank() || value in neutralStoreFilterValues) defaultValue else value
}

/**
 * Trims each value, removes blanks and neutral words, then deduplicates, keeping first-seen order.
 */
private fun List<String>.normalizeStoreFilterList(): List<String> {
    return map { it.trim() }
        .filter { it.isNotBlank() && it !in neutralStoreFilterValues }
        .distinct()
}

/**
 * Returns this when it carries any filter key at top level. Otherwise it looks in "params", then
 * "data", then "param", taking the first value that converts to a map. That nested map is returned
 * even without filter keys; with no nested map, this is returned.
 */
private fun Map<String, Any?>.unwrapStoreFilterPayload(): Map<String, Any?> {
    if (isStoreFilterPayload()) return this
    val nested = get("params").asMap()
        ?: get("data").asMap()
        ?: get("param").asMap()
    if (nested != null && nested.isStoreFilterPayload()) return nested
    return nested ?: this
}

/**
 * Checks only whether a key is present, so a key whose value is null still counts. Any one of the
 * 16 listed keys is enough.
 */
private fun Map<String, Any?>.isStoreFilterPayload(): Boolean {
    return listOf(
        "brand",
        "cartype",
        "priceRate",
        "gearbox",
        "outColor",
        "innerColor",
        "carAge",
        "environmentalStandard",
        "fuel",
        "driveMode",
        "zuowei",
        "vehicleMileage",
        "displacement",
        "carport",
        "sort",
        "markets"
    ).any { containsKey(it) }
}

/**
 * A non-map input returns base unchanged. Brand, list filters and markets are replaced outright,
 * so a missing key clears them. Scalar filters keep base when their key is absent. Sort treats
 * only "最新上架" as neutral, but the final normalize still maps "不限" or "全部" to it.
 */
private fun Any?.toStoreFilterParams(base: ShopCarQueryParams): ShopCarQueryParams {
    val root = asMap()?.unwrapStoreFilterPayload() ?: return base
    return base.copy(
        brand = root["brand"].toBrandSelections(),
        cartype = root["cartype"].asStringList(),
        priceRate = root.filterTextOrBase("priceRate", base.priceRate, "不限"),
        gearbox = root.filterTextOrBase("gearbox", base.gearbox, "全部"),
        outColor = root["outColor"].asStringList(),
        innerColor = root["innerColor"].asStringList(),
        markets = root["markets"].toMarketIds(),
        carAge = root.filterTextOrBase("carAge", base.carAge, "全部"),
        environmentalStandard = root["environmentalStandard"].asStringList(),
        fuel = root["fuel"].asStringList(),
        driveMode = root["driveMode"].asStringList(),
        zuowei = root["zuowei"].asStringList(),
        vehicleMileage = root.filterTextOrBase("vehicleMileage", base.vehicleMileage, "不限"),
        displacement = root.filterTextOrBase("displacement", base.displacement, "不限"),
        carport = root.filterTextOrBase("carport", base.carport, "全部"),
        sort = root.filterTextOrBase("sort", base.sort, "最新上架", setOf("最新上架"))
    ).normalizeStoreFilterDefaults()
}

// Missing key keeps the base value; a blank or neutral value falls back to the default.
private fun Map<String, Any?>.filterTextOrBase(
    key: String,
    base: String,
    defaultValue: String,
    neutralValues: Set<String> = neutralStoreFilterValues
): String {
    // A key with a null value is present, so it yields "" and then the default; a number 2 becomes
    // "2".
    if (!containsKey(key)) return base
    return get(key).asString().trim().takeIf { it.isNotBlank() && it !in neutralValues } ?: defaultValue
}

/**
 * Uses the same key names as the StoreCondition fields, so a receiving page can read the condition
 * back by name.
 */
internal fun StoreCondition.toRouteMap(): Map<String, Any?> = mapOf(
    "totals" to totals,
    "totalPages" to totalPages,
    "isLastPage" to isLastPage,
    "brand" to brand,
    "gearbox" to gearbox,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "cartype" to cartype,
    "driveMode" to driveMode,
    "displacement" to displacement,
    "fuel" to fuel,
    "carport" to carport
)

/**
 * The filter keys match those read by toStoreFilterParams, and brands are written with the
 * route-map shape that toBrandSelection reads.
 */
internal fun ShopCarQueryParams.toRouteMap(): Map<String, Any?> = mapOf(
    "pageIndex" to pageIndex,
    "search" to search,
    "brand" to brand.map { it.toRouteMap() },
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "markets" to markets,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "fuel" to fuel,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "cartype" to cartype,
    "carport" to carport,
    "displacement" to displacement,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "sort" to sort
)

private fun ShopCarBrandSelection.toRouteMap(): Map<String, Any?> = mapOf(
    "brand" to brand,
    "carBrandId" to carBrandId,
    "series" to series,
    "carSeriesId" to carSeriesId
)

/**
 * Each field has fallbacks: brand then brandName; carBrandId then pinpaiId; series, seriesName,
 * then chexi; carSeriesId then chexiId. A key is used only when its value is a string, number or
 * boolean. A non-map gives an empty selection.
 */
private fun Any?.toBrandSelection(): ShopCarBrandSelection {
    val map = asMap() ?: return ShopCarBrandSelection()
    return ShopCarBrandSelection(
        brand = map["brand"].asString(map["brandName"].asString()),
        carBrandId = map["carBrandId"].asString(map["pinpaiId"].asString()),
        series = map["series"].asString(map["seriesName"].asString(map["chexi"].asString())),
        carSeriesId = map["carSeriesId"].asString(map["chexiId"].asString())
    )
}

/**
 * List entries whose brand and series are both blank are dropped. Anything else is read as a map
 * and its "brand" value is unwrapped again; the identity check skips a value that is the receiver
 * itself. A plain brand string that is not JSON yields an empty list.
 */
private fun Any?.toBrandSelections(): List<ShopCarBrandSelection> {
    return when (this) {
        is List<*> -> mapNotNull { it.toBrandSelection().takeIf { item -> item.brand.isNotBlank() || item.series.isNotBlank() } }
        is JSONArray -> asMapList().mapNotNull { it.toBrandSelection().takeIf { item -> item.brand.isNotBlank() || item.series.isNotBlank() } }
        else -> asMap()?.get("brand")?.takeIf { it !== this }?.toBrandSelections().orEmpty()
    }
}

/**
 * Keeps only positive ids from lists or arrays. A map, or a JSON object string, is unwrapped
 * through its "markets" key.
 */
private fun Any?.toMarketIds(): List<Long> {
    return when (this) {
        is List<*> -> mapNotNull { it.toMarketId().takeIf { id -> id > 0 } }
        is JSONArray -> asAnyList().mapNotNull { it.toMarketId().takeIf { id -> id > 0 } }
        else -> asMap()?.get("markets")?.takeIf { it !== this }?.toMarketIds().orEmpty()
    }
}

/**
 * Numbers are truncated to Long, numeric strings are parsed, and maps use storeId, then id. {"id":
 * "8"} gives 8, and "x" gives 0, which callers filter out.
 */
private fun Any?.toMarketId(): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: 0L
        else -> asMap()?.let { map -> map["storeId"].asLong(map["id"].asLong()) } ?: 0L
    }
}

/**
 * A non-map response gives an empty result. Cars come from "bills", and filter options from
 * "condition". totals is the first positive of condition.totals, root total and pageInfo total,
 * and totalPages is the first positive of the six page-count keys.
 */
internal fun Any?.toStoreBillsResult(page: Int): StoreBillsResult {
    val root = asMap() ?: return StoreBillsResult()
    val bills = root["bills"].asMapList().map { it.toShopCar() }
    val condition = root["condition"].asMap().orEmpty()
    val pageInfo = root["pageInfo"].asMap().orEmpty()
    val totals = listOf(condition["totals"].asInt(), root["total"].asInt(), pageInfo["total"].asInt()).firstOrNull { it > 0 } ?: 0
    val totalPages = listOf(
        condition["totalPages"].asInt(),
        condition["totalPage"].asInt(),
        pageInfo["totalPages"].asInt(),
        pageInfo["totalPage"].asInt(),
        root["totalPages"].asInt(),
        root["totalPage"].asInt()
    ).firstOrNull { it > 0 } ?: 0
    // Page size is 10
    val fallbackLastPage = when {
        // For example, page 3 of 3 pages is last. With 25 totals, page 2 (20) is not last and page
        // 3 (30) is. Without either count, a page of 7 bills is last.
        totalPages > 0 -> page >= totalPages
        totals > 0 -> page * 10 >= totals
        else -> bills.size < 10
    }
    return StoreBillsResult(
        bills = bills,
        condition = StoreCondition(
            totals = totals,
            totalPages = totalPages,
            isLastPage = pageInfo["isLastPage"].asBoolean(condition["isLastPage"].asBoolean(fallbackLastPage)),
            brand = condition["brand"].asStringList(),
            gearbox = condition["gearbox"].asStringList(),
            vehicleMileage = condition["vehicleMileage"].asStringList(),
            priceRate = condition["priceRate"].asStringList(),
            cartype = condition["cartype"].asStringList(),
            driveMode = condition["driveMode"].asStringList(),
            displacement = condition["displacement"].asStringList(),
            fuel = condition["fuel"].asStringList(),
            carport = condition["carport"].asStringList()
        ),
        stockCount = root["stockCount"].asInt(totals)
    )
}

/**
 * Wraps a bills result for the smooth list, using the same page size of 10 as the request body.
 */
private fun StoreBillsResult.toSmoothPage(pageIndex: Int): SmoothPagedListPage<ShopCar> {
    val safePage = pageIndex.coerceAtLeast(1)
    // Counts the items up to and including this page. Page 2 with 10 bills gives 20, and a page
    // index of 0 or less is treated as page 1.
    val loadedTotal = (safePage - 1) * 10 + bills.size
    val pageCount = condition.totalPages.coerceAtLeast(0)
    // A page is last if the server says so, if it is short, or if a known page count is reached.
    // Page 5 of 5 is last even with 10 bills.
    val isLastPage = condition.isLastPage || bills.size < 10 || (pageCount in 1..safePage)
    // Without a known total, keep one more page reachable while more pages remain
    val computedTotal = when {
        // Examples: totals 37 gives at least 37. Otherwise, with no count, page 1 with 10 bills
        // gives 20. With 5 pages and no totals, it gives 50.
        condition.totals > 0 -> maxOf(condition.totals, loadedTotal)
        isLastPage -> loadedTotal
        pageCount > 0 -> maxOf(pageCount * 10, loadedTotal)
        else -> loadedTotal + 10
    }
    return SmoothPagedListPage(
        items = bills,
        total = computedTotal,
        totalPage = pageCount,
        pageSize = 10,
        lastPage = isLastPage,
        payload = this
    )
}

/**
 * An existing item passes through unchanged. A map uses itemName, then name, and its sortIndex and
 * selected values; anything else gives null.
 */
internal fun Any?.asBusinessServiceItemOrNull(): BusinessServiceItem? {
    if (this is BusinessServiceItem) return this
    val map = asMap() ?: return null
    return BusinessServiceItem(
        itemName = map["itemName"].asString(map["name"].asString()),
        sortIndex = map["sortIndex"].asInt(),
        selected = map["selected"].asBoolean()
    )
}

/**
 * "code" is used when it converts to an Int, otherwise "status", otherwise 0. {"status": "200"}
 * gives 200, and a non-numeric code string falls through to status.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    val first = this["code"]
    return first.asInt(this["status"].asInt())
}

/**
 * Keys are turned into strings. JSON object strings are parsed, and invalid JSON gives null.
 * JSONObject.NULL values become null, while nested JSON objects and arrays stay as they are.
 */
internal fun Any?.asMap(): Map<String, Any?>? = when (val value = this) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

/**
 * Items that cannot become maps are dropped. A string that is not a JSON array gives an empty
 * list.
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> = when (val value = this) {
    is List<*> -> value.mapNotNull { it.asMap() }
    is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index).asMap() }
    is String -> runCatching { JSONArray(value).let { array -> array.asMapList() } }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Strings are returned untrimmed, and numbers and booleans use toString, so 12.0 gives "12.0".
 * Null and other types give the default.
 */
internal fun Any?.asString(defaultValue: String = ""): String = when (val value = this) {
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * 3.9 truncates to 3, but the string "3.9" gives the default because toIntOrNull rejects it. true
 * gives 1.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int = when (val value = this) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

/**
 * Follows the same rules as asInt with Long results. Callers here use it for store ids and market
 * ids.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (val value = this) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

/**
 * Booleans and unparsable strings give the default.
 */
internal fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (val value = this) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull() ?: defaultValue
    else -> defaultValue
}

// Text values also accept the Chinese words for "yes" and "on"
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (val value = this) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value == "true" || value == "1" || value == "是" || value == "开启"
    else -> defaultValue
}

// A string that is not a JSON array becomes a single-item list
internal fun Any?.asStringList(): List<String> = when (val value = this) {
    is List<*> -> value.mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
    is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index).asString().takeIf { it.isNotBlank() } }
    is String -> value.trim().let { trimmed ->
        if (trimmed.isBlank()) emptyList() else runCatching { JSONArray(trimmed).asStringList() }.getOrElse { listOf(trimmed) }
    }
    else -> emptyList()
}

/**
 * Nulls are removed from lists, and JSONObject.NULL from arrays. Unlike asStringList, strings and
 * other types give an empty list.
 */
internal fun Any?.asAnyList(): List<Any> = when (val value = this) {
    is List<*> -> value.filterNotNull()
    is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index).takeUnless { it == JSONObject.NULL } }
    else -> emptyList()
}

/**
 * The linked map keeps the key order of the JSONObject's iterator. JSONObject.NULL is turned into
 * Kotlin null so the asX helpers return their defaults for it.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        val raw = opt(key)
        result[key] = if (raw == JSONObject.NULL) null else raw
    }
    return result
}
