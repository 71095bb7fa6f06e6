package cn.valrorio.shop.pages.shop.stores.stores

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
import androidx.compose.runtime.Composable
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
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShopCarQueryParams
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ShopStoresPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Route values may come nested under "data"; otherwise the params map itself is used.
    val routeData = remember(params) { params["data"].asMap() ?: params }
    // An explicit storeId wins; otherwise the one from the passed shop, else 0. storeOwner follows
    // the same rule.
    val storeId = remember(routeData) { routeData["storeId"].asLong(routeData["shop"].asShopOrNull()?.storeId ?: 0L) }
    val storeOwner = remember(routeData) { routeData["storeOwner"].asLong(routeData["shop"].asShopOrNull()?.storeOwner ?: 0L) }
    // Only a type of exactly "搜索" marks a search route; a missing or different type does not.
    val isSearchRoute = remember(routeData) { routeData["type"].asString() == "搜索" }
    val isWidecity = remember(routeData) { routeData["isWidecity"].asBoolean() }
    // Clamped to 0..3, so 5 becomes 3 and -1 becomes 0.
    val fuzzyPriceType = remember(routeData) { routeData["fuzzyPriceType"].asInt().coerceIn(0, 3) }
    // All per-store caches share this key, e.g. store 12, owner 34, not a search route gives
    // "12:34:false".
    val tabCacheKey = remember(storeId, storeOwner, isSearchRoute) { "$storeId:$storeOwner:$isSearchRoute" }
    val cachedScroll = remember(tabCacheKey) { StorePreviewScrollCache.get(tabCacheKey) }
    // The cached triple holds page scroll, first visible list index and its offset.
    val pageScrollState = rememberScrollState(cachedScroll.first)
    val listState = rememberLazyListState(cachedScroll.second, cachedScroll.third)
    val commentListState = rememberScrollState()
    val dateController = remember { DatePickerController() }
    val colorController = remember { ColorPickerController() }
    val cachedData = remember(tabCacheKey) { StorePreviewDataCache.get(tabCacheKey) }

    // When cached data exists, it seeds the list as page 1 so the restored rows show without a new
    // request.
    val smoothList = remember(tabCacheKey) {
        SmoothPagedListDataSource<ShopCar>(10, true, true) { car -> car.carId }.also { list ->
            if (cachedData.loaded) {
                list.initialize(toSmoothPage(StoreBillsResult(cachedData.cars, cachedData.condition, cachedData.stockCount), 1))
            }
        }
    }
    var shop by remember(params) { mutableStateOf(routeData["shop"].asShopOrNull()) }
    // Saveable, so the tab survives configuration changes; the first value comes from the
    // per-store tab cache.
    var selectedTab by rememberSaveable(storeId, storeOwner, isSearchRoute) { mutableIntStateOf(StorePreviewTabCache.get(tabCacheKey)) }
    var soldCount by remember { mutableIntStateOf(cachedData.soldCount) }
    // A cached positive count wins; otherwise the shop's count, or 0 without a shop.
    var stockCount by remember { mutableIntStateOf(if (cachedData.stockCount > 0) cachedData.stockCount else shop?.stockCount ?: 0) }
    var cars by remember { mutableStateOf(cachedData.cars) }
    var condition by remember { mutableStateOf(cachedData.condition) }
    var searchText by remember { mutableStateOf("") }
    var queryParams by remember {
        mutableStateOf(normalizeStoreFilterDefaults(StorePreviewParamsCache.get(tabCacheKey) ?: ShopCarQueryParams()))
    }
    // Starts false when the cache already holds a loaded page.
    var loading by remember { mutableStateOf(!cachedData.loaded) }
    var refreshing by remember { mutableStateOf(false) }
    var isOpen by remember { mutableStateOf(false) }
    var pageIndex by remember { mutableIntStateOf(cachedData.pageIndex) }
    var requestVersion by remember(tabCacheKey) { mutableIntStateOf(0) }
    var stockListTopResetVersion by remember(tabCacheKey) { mutableIntStateOf(0) }
    var pendingReloadParams by remember(tabCacheKey) { mutableStateOf<ShopCarQueryParams?>(null) }
    var previewImageUrl by remember { mutableStateOf("") }
    var askSellState by remember(tabCacheKey) { mutableStateOf(StorePreviewAskSellCache.get(tabCacheKey) ?: defaultAskSellState(shop)) }
    var showAgentConfirm by remember { mutableStateOf(false) }
    var showAgentSuccess by remember { mutableStateOf(false) }
    var showVip by remember { mutableStateOf(false) }
    var vipMessage by remember { mutableStateOf("") }
    var showPhoneConsult by remember { mutableStateOf(false) }
    var pendingShakeKey by remember(tabCacheKey) { mutableStateOf(StorePreviewShakeCache.get(tabCacheKey)) }
    var returnShakeSignal by remember { mutableLongStateOf(0L) }
    var alertLink by remember(tabCacheKey) { mutableStateOf("") }
    var time by remember(tabCacheKey) { mutableLongStateOf(0L) }

    val selectedItems = remember(queryParams) { toStoreSelectedItems(queryParams) }
    // True once either the page or the list has moved away from the top.
    val showTop by remember { derivedStateOf { pageScrollState.value > 0 || listState.firstVisibleItemIndex > 0 } }

    // These reads happen at dispose time, so the latest query, list and counts are stored. The
    // page is cached as loaded only if loading had finished, so an interrupted load is fetched
    // again next time.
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

    // Keyed on Unit, so the tab and ask-sell state are saved only when the page leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            StorePreviewTabCache.set(tabCacheKey, selectedTab)
            StorePreviewAskSellCache.set(tabCacheKey, askSellState)
        }
    }

    // Keyed on the same three values as tabCacheKey. Loading is raised only when no cached page
    // exists, and the first car page is fetched only then, so a restored page is never refetched
    // here. Loading is cleared even when the shop fetch returns null.
    LaunchedEffect(storeId, storeOwner, isSearchRoute) {
        if (!cachedData.loaded) {
            loading = true
        }
        val loadedShop = withContext(Dispatchers.IO) {
            fetchShopDetail(storeId, routeData, isSearchRoute, storeOwner)
        }
        shop = loadedShop
        updateAskSellState(StorePreviewAskSellCache.get(tabCacheKey) ?: defaultAskSellState(loadedShop))
        if (loadedShop != null) {
            stockCount = loadedShop.stockCount
            searchText = queryParams.search
            loadSoldCount(loadedShop)
            if (!cachedData.loaded) {
                // The version is bumped before beginFirstPage and passed along, so each first-page
                // request carries its own number.
                val version = requestVersion + 1
                requestVersion = version
                smoothList.beginFirstPage()
                loadFirstCarsPage(loadedShop, queryParams, version)
            }
        }
        loading = false
        // A reload requested while this first load was running is kept in pendingReloadParams and
        // replayed once here, after loading is cleared.
        val pending = pendingReloadParams
        if (pending != null) {
            pendingReloadParams = null
            reloadCars(pending, true)
        }
    }

    LaunchedEffect(stockListTopResetVersion) {
        // The counter starts at 0, so nothing scrolls on first composition; only later bumps reset
        // the list.
        if (stockListTopResetVersion <= 0) return@LaunchedEffect
        // wait one frame so the list has laid out the new items
        withFrameNanos { }
        listState.scrollToItem(0)
        // Stores the reset list position at once, keeping the current page scroll.
        StorePreviewScrollCache.set(tabCacheKey, pageScrollState.value, 0, 0)
    }

    // Writes every change of page scroll, first visible index and offset into the cache under this
    // key.
    LaunchedEffect(tabCacheKey) {
        snapshotFlow { Triple(pageScrollState.value, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) }
            .collect { (scroll, index, offset) ->
                StorePreviewScrollCache.set(tabCacheKey, scroll, index, offset)
            }
    }

    // Final save on leaving, so the position survives even if the collector above was already
    // cancelled.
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

    val showNavTitle by remember { derivedStateOf { pageScrollState.value > 0 } }
    val density = LocalDensity.current
    // The top bar is the status bar height plus 44dp, e.g. 24dp + 44dp = 68dp. The spacer below
    // uses it so the list starts under the overlay nav.
    val statusBarTop = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
    val topBarHeight = statusBarTop + 44.dp

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // A null or blank storeBg falls back to the bundled portrait_bg drawable.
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
            // weight(1f) gives the refresher all height left under the spacer.
            Refresher(refreshing = refreshing, onRefresh = ::refreshCarsByPull, modifier = Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize()
                ) {
                    items(cars) { item ->
                        ShopCarSearchInitCar(
                            car = item,
                            isWidecity = isWidecity
                        )
                    }
                }
            }
        }

        StorePreviewOverlayNav(storeNameOrDefault(shop), showNavTitle, statusBarTop, onBack, Modifier.align(Alignment.TopStart))

        // The agency badge shows only when hasAgency(shop) holds; tapping it asks for confirmation
        // first.
        if (hasAgency(shop)) {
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

        // The preview stays open while the URL is non-blank; tapping the backdrop clears it.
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

        if (showAgentConfirm) {
            ConfirmDialog("确定申请成为此店铺代理吗？", confirmText = "确定申请", onDismissRequest = { showAgentConfirm = false }, onConfirm = {
                showAgentConfirm = false
                scope.launch {
                    runCatching { curPostAgent(shop) }
                        .onSuccess { showAgentSuccess = true }
                        .onFailure {
                            // The failure message is shown in the VIP dialog; a blank message
                            // falls back to the default prompt there.
                            vipMessage = it.message.orEmpty()
                            showVip = true
                        }
                }
            })
        }

        if (showAgentSuccess) {
            ConfirmDialog("申请成功，请等待店铺创建人审核通知。", confirmText = "我知道了", showCancel = false, onDismissRequest = { showAgentSuccess = false }, onConfirm = { showAgentSuccess = false })
        }

        if (showVip) {
            ConfirmDialog(vipMessage.ifBlank { "请先升级VIP" }, confirmText = "立即升级VIP", onDismissRequest = { showVip = false }, onConfirm = { showVip = false; onNavigate("vip-payment", emptyMap()) })
        }

        if (showPhoneConsult) {
            ConfirmDialog("对方暂未添加微信，请电话咨询。", dismissText = "取消", confirmText = "电话咨询", onDismissRequest = { showPhoneConsult = false }, onConfirm = { showPhoneConsult = false })
        }

        LabelDatePicker(dateController)

        // A confirmed color is written into askSellState as carColor.
        ColorPickerPanel(
            controller = colorController,
            mode = 2,
            selectedHex = askSellState.carColor,
            showUnlimited = false,
            showCustom = false,
            onConfirm = { color -> updateAskSellState(askSellState.copy(carColor = color)) }
        )
    }
}
