/*
 * Shows a shop's stock cars that carry score tips as a paged, filterable list, and keeps its
 * filters, loaded pages and scroll position in ScoreCarsCache under one fixed key so the page can
 * be rebuilt without a new request. ShopManageScoreCarsPage creates a ScoreCarsState and loads the
 * current shop. Every fetch then goes through loadPage, which calls requestScoreCars on the IO
 * dispatcher and maps the JSON reply into ScoreCarItem and ScoreCondition values. Filter changes
 * come either from the filter bar or from EventUtil events posted by the selector pages that
 * openMarkets, openSort, openFilter and the like open. All of them end in reloadWith or
 * resetParams, which bump paramsVersion so that replies for older filters are dropped. The lower
 * half holds lenient converters that read loose maps, lists, JSON arrays and strings into query
 * params, brand selections, market ids, text lists and config names.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import cn.valrorio.common.components.LoadMore
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.CsjText
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.pages.home.components.GifResourceImage
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.services.ShopCarBrandSelection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sent as pageSize in each request body, and also used by toScoreCarsResult to decide the last
 * page when the server gives no flag or page count.
 */
private const val PAGE_SIZE = 20
/**
 * Appended to each selection event key built in ShopManageScoreCarsPage.
 */
private const val STATUS_SCORE = "score"
/**
 * Both texts mean "no filter": normalizeScoreFilterValue replaces either one with the field's own
 * default, so neither reaches a request as a chosen value.
 */
private val neutralScoreFilterValues = setOf("不限", "全部")

/**
 * Restores cached state, loads the shop and the first page, and wires list paging, scroll caching
 * and selection events. params is the route argument map, and it is read only when no params were
 * cached.
 */
@Composable
fun ShopManageScoreCarsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // A fixed key, so every instance of this page reads and writes the same cache entries for
    // params, data and scroll.
    val cacheKey = "global_score_cars"
    // Read once. The saved first visible index and offset seed the list state, so returning to the
    // page lands where the user left it.
    val initialScroll = remember { ScoreCarsCache.getScroll(cacheKey) }
    val listState = rememberLazyListState(
        initialScroll.first,
        initialScroll.second,
    )
    // Cached params also restore the search box text. Cached data marks the state initialized,
    // which makes the first LaunchedEffect skip the initial fetch.
    val uiState = remember {
        ScoreCarsState().apply {
            val cachedParams = ScoreCarsCache.getParams(key = cacheKey)
            if (cachedParams != null) {
                this.params = cachedParams
                this.searchText = cachedParams.search
            }
            val cachedData = ScoreCarsCache.getData(key = cacheKey)
            if (cachedData != null) {
                cars = cachedData.cars
                condition = cachedData.condition
                pageIndex = cachedData.pageIndex
                lastPage = cachedData.lastPage
                initialized = true
            }
        }
    }
    // Tied to this composition, so loads and scrolls launched on it are cancelled when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("ScoreCarsPage") }
    // These are the event names the selector pages post back to. With STATUS_SCORE appended they
    // read cars.marketsscore, cars.brandscore and so on, and bindShopEvents listens on exactly
    // these.
    val selectionKeyMarkets = remember { "cars.markets$STATUS_SCORE" }
    val selectionKeyBrand = remember { "cars.brand$STATUS_SCORE" }
    val selectionKeyCarport = remember { "cars.carport$STATUS_SCORE" }
    val selectionKeySort = remember { "cars.sort$STATUS_SCORE" }
    val selectionKeyFilter = remember { "cars.filter$STATUS_SCORE" }

    // derivedStateOf recomputes on every scroll but notifies only when the boolean flips, so the
    // to-top button does not recompose on each pixel of scrolling.
    val showToTop by remember {
        derivedStateOf { listState.isScrolledPastTop() }
    }
    // Turns true once the last list item becomes visible. When cars exist, that item is the
    // load-more row.
    val shouldLoadMore by remember {
        derivedStateOf { listState.isAtLastItem() }
    }

    // Runs once per entry. The shop must be known before any fetch, because loadPage parks a
    // refresh in pendingRefresh while there is no shop with a positive storeId.
    LaunchedEffect(Unit) {
        val shop = withContext(Dispatchers.IO) { CurrentShopLoader().load() }
        uiState.shop = shop
        // Not initialized means no cached data, so a full first-page fetch follows.
        if (!uiState.initialized) {
            // Route params may be nested under "param"; fall back to the top-level map.
            val baseParams = params["param"].asMap()?.let { it.toQueryParams() } ?: params.toQueryParams()
            // Cached params win over route params. The route is used only while params still equal
            // a fresh ShopCarQueryParams().
            if (uiState.params == ShopCarQueryParams()) {
                uiState.params = baseParams
                uiState.searchText = baseParams.search
                ScoreCarsCache.setParams(key = cacheKey, params = uiState.params)
            }
            // The tags are derived from params before the first request, so they already show
            // while the list loads.
            uiState.refreshSelectedList()
            uiState.initialized = true
            uiState.loadPage(scope, cacheKey, logger, refresh = true)
        } else {
            uiState.refreshSelectedList()
            if (uiState.pendingRefresh) {
                uiState.pendingRefresh = false
                uiState.loadPage(scope, cacheKey, logger, refresh = true)
            }
        }
    }

    // Keyed on the boolean, so it fires each time the end of the list comes into view. loadPage
    // itself ignores the call while a load runs or after the last page.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            uiState.loadPage(scope, cacheKey, logger, refresh = false)
        }
    }

    // Saves every change of the first visible index and offset, and the next entry reads them back
    // through ScoreCarsCache.getScroll.
    LaunchedEffect(listState) {
        snapshotFlow { scrollPositionA(listState) }
            .collect { (index, offset) ->
                ScoreCarsCache.setScroll(
                    key = cacheKey,
                    index = index,
                    offset = offset,
                )
            }
    }

    LaunchedEffect(listState) {
        snapshotFlow { scrollPositionB(listState) }
            .collect { }
    }

        // bindShopEvents runs on the effect scope, so it can return the dispose callback that
        // DisposableEffect must return.
        DisposableEffect(Unit) {
            bindShopEvents(
                marketsEvent = selectionKeyMarkets,
                brandEvent = selectionKeyBrand,
                allEvent = selectionKeyCarport,
                newestEvent = selectionKeySort,
                filterEvent = selectionKeyFilter,
                state = uiState,
                event = cacheKey,
                scope = scope,
                listState = listState,
                logger = logger,
            )
        }

    // Nav bar, then the filter bar, then the list filling the remaining height, with a floating
    // to-top button over it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "店铺车辆",
            showBack = false,
            onBackClick = onBack,
        )

        // The tags are rebuilt from the current params on each recomposition, so they follow any
        // params change at once.
        val filterCondition = uiState.condition
        val selectedList = uiState.params.toSelectedItems()
        // Submit and blur both end in submitSearch, so leaving the search box applies its text the
        // same way as pressing search.
        ScoreCarsFilterBar(
            isMarket = uiState.shop?.market == true,
            condition = filterCondition,
            selectedList = selectedList,
            searchText = uiState.searchText,
            onSearchTextChange = { onSearchTextChange(uiState, it) },
            onSearchSubmit = { onSearchSubmitA(uiState, cacheKey, scope, listState, logger, it) },
            onSearchBlur = { onSearchSubmitB(uiState, cacheKey, scope, listState, logger, it) },
            onShopClick = { openMarkets(onNavigate, selectionKeyMarkets, uiState) },
            onBrandClick = { openCarSystem(onNavigate, selectionKeyBrand, uiState) },
            onCarportClick = { openCarportSelector(onNavigate, uiState, selectionKeyCarport) },
            onSortClick = { openSort(onNavigate, selectionKeySort, uiState) },
            onPriceClick = { openPriceFilter(onNavigate, selectionKeyFilter, uiState) },
            onFilterClick = { openFilter(onNavigate, selectionKeyFilter, uiState) },
            onRemoveSelected = { onRemoveSelected(uiState, cacheKey, scope, listState, logger, it) },
            onClearSelected = { onResetParams(uiState, cacheKey, scope, listState, logger) },
        )

        // A Box, so the to-top button can overlay the bottom-right corner of the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0)),
                state = listState,
            ) {
                carsListContent(
                    state = uiState,
                    navigateTo = onNavigate,
                    scope = scope,
                    logger = logger,
                    event = cacheKey,
                )
            }

            // Shown once the list is past its first item, or more than 120 pixels into it.
            if (showToTop) {
                val imgPainter = painterResource(R.drawable.totop)
                val interactionSource = remember { MutableInteractionSource() }
                // Remembered per scope and list state, so the click lambda stays the same across
                // recompositions.
                val onToTopClick = remember(scope, listState) { { launchScrollToTop(scope, listState) } }
                Image(
                    painter = imgPainter,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 80.dp)
                        .size(45.dp)
                        .clip(RoundedCornerShape(45.dp))
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onToTopClick,
                        ),
                )
            }
        }
    }
}

internal fun unitResult() = Unit

internal fun ignoreSearchChange(ignoredText: String, ignoredMap: Map<String, String>) = Unit

/**
 * The offset is in pixels. For example, index 0 with offset 121 already counts as past the top.
 */
private fun LazyListState.isScrolledPastTop() = firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 120

/**
 * True when the last visible laid-out item is the final item. With 20 cars plus the load-more row,
 * totalItemsCount is 21, so this holds once index 20 is visible. An empty layout returns false.
 */
internal fun LazyListState.isAtLastItem(): Boolean {
    val layoutInfo = layoutInfo
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return false
    return layoutInfo.totalItemsCount > 0 && lastVisible >= layoutInfo.totalItemsCount - 1
}

/**
 * Copies the derived tag list into the state. Called after each params change and after each
 * applied page.
 */
private fun ScoreCarsState.refreshSelectedList() {
    selectedList = params.toSelectedItems()
}

/**
 * Starts a fetch for page 1 (refresh) or for the next page. A refresh that cannot start now is
 * parked in pendingRefresh and replayed from the finally block or from the page's first effect. A
 * load-more that cannot start is dropped.
 */
private fun ScoreCarsState.loadPage(
    scope: CoroutineScope,
    cacheKey: String,
    logger: Logger,
    refresh: Boolean
) {
    val currentShop = shop
    // No usable shop yet. A refresh is remembered so the page's first effect can replay it after
    // the shop loads.
    if (currentShop == null || currentShop.storeId <= 0) {
        if (refresh) {
            pendingRefresh = true
        }
        return
    }
    // A refresh that arrives during any running load waits. The running load's finally block
    // starts it, and the running load's own result is dropped if params changed.
    if (refresh && (loading || loadingMore)) {
        pendingRefresh = true
        return
    }
    // Load-more is skipped while anything loads or once the last page was reached, so repeated
    // visibility triggers do not stack requests.
    if (!refresh && (loading || loadingMore || lastPage)) return

    // Captured before launching. reloadWith and resetParams increment paramsVersion, which lets
    // the coroutine tell whether its filters are still current.
    val paramsSnapshot = paramsVersion
    // Neutral filter texts are mapped to each field's default before the request body is built.
    val effectiveParams = params.normalizeScoreFilterDefaults()
    // On refresh, pageIndex is reset at once, but the cars list stays until the new page arrives.
    if (refresh) {
        loading = true
        loadingMore = false
        pageIndex = 1
    } else {
        loadingMore = true
    }
    // For example, after pages 1 and 2 are loaded, pageIndex is 2 and load-more asks for page 3.
    val targetPage = if (refresh) 1 else pageIndex + 1
    scope.launch {
        try {
            val page = withContext(Dispatchers.IO) {
                requestScoreCars(currentShop.storeId.toLong(), targetPage, effectiveParams, logger)
            }
            // The filters changed while this request was running; drop its result.
            if (paramsSnapshot != paramsVersion) return@launch
            // pageIndex advances only after a successful reply, so a failed load-more retries the
            // same page next time.
            pageIndex = targetPage
            // A refresh replaces the list and load-more appends to it. Items are not de-duplicated
            // across pages here.
            cars = if (refresh) page.cars else cars + page.cars
            // Each reply replaces the filter options. A reply with no data resets them to an empty
            // ScoreCondition.
            condition = page.data ?: ScoreCondition()
            lastPage = page.isLastPage
            // The whole accumulated list is cached, so a later visit restores every loaded page,
            // not only the last one.
            ScoreCarsCache.setData(
                cacheKey,
                ScoreCarsData(
                    cars = cars,
                    condition = condition,
                    pageIndex = pageIndex,
                    lastPage = lastPage
                )
            )
            refreshSelectedList()
        } catch (exception: Exception) {
            // requestScoreCars has logged the failure already.
            if (exception is CancellationException) throw exception
        } finally {
            // This also runs when the result was dropped as stale or the request failed, so the
            // loading flags are cleared on every outcome and a parked refresh gets its turn.
            loading = false
            loadingMore = false
            if (pendingRefresh) {
                pendingRefresh = false
                loadPage(scope, cacheKey, logger, refresh = true)
            }
        }
    }
}

/**
 * Applies new params in this order: page reset to 1, neutral values normalized, version bumped,
 * search box synced, params cached, tags rebuilt, list scrolled to the top, then a refresh fetch.
 */
private fun ScoreCarsState.reloadWith(
    cacheKey: String,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger,
    newParams: ShopCarQueryParams
) {
    params = newParams.copy(pageIndex = 1).normalizeScoreFilterDefaults()
    // Must come before loadPage. A reply for the old params then fails the paramsSnapshot check in
    // loadPage and is discarded.
    paramsVersion++
    searchText = params.search
    ScoreCarsCache.setParams(cacheKey, params)
    refreshSelectedList()
    // The scroll runs in its own coroutine, so it does not wait for the fetch.
    scope.launch {
        listState.scrollToItem(0)
    }
    loadPage(scope, cacheKey, logger, refresh = true)
}

/**
 * Takes the same steps as reloadWith but with fresh default params, which clears the search and
 * all filters. loadPage still normalizes these params before the request.
 */
private fun ScoreCarsState.resetParams(
    cacheKey: String,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger
) {
    params = ShopCarQueryParams()
    paramsVersion++
    searchText = ""
    ScoreCarsCache.setParams(cacheKey, params)
    refreshSelectedList()
    scope.launch {
        listState.scrollToItem(0)
    }
    loadPage(scope, cacheKey, logger, refresh = true)
}

/**
 * The text is trimmed before it is stored. An empty result makes requestScoreCars use the plain
 * listing endpoint instead of search.
 */
private fun ScoreCarsState.submitSearch(
    cacheKey: String,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger,
    text: String
) {
    val value = text.trim()
    reloadWith(cacheKey, scope, listState, logger, params.copy(search = value))
}

/**
 * index refers to the tag list from toSelectedItems. That list is rebuilt here from the same
 * params in the same order, so the index lines up with the tapped tag. An out-of-range index does
 * nothing.
 */
private fun ScoreCarsState.removeSelected(
    cacheKey: String,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger,
    index: Int
) {
    val selected = params.toSelectedItems()
    if (index !in selected.indices) return
    var newParams = params
    // Each tag type resets only its own field to the value toSelectedItems treats as unset. For
    // example, removing the 价格 tag sets priceRate to 不限, so that tag is no longer produced. An
    // unknown type leaves params unchanged.
    when (selected[index].type) {
        "价格" -> newParams = newParams.copy(priceRate = "不限")
        "内饰" -> newParams = newParams.copy(innerColor = emptyList())
        "外观" -> newParams = newParams.copy(outColor = emptyList())
        "排序" -> newParams = newParams.copy(sort = "最新上架")
        "排量" -> newParams = newParams.copy(displacement = "不限")
        "类型" -> newParams = newParams.copy(cartype = emptyList())
        "车龄" -> newParams = newParams.copy(carAge = "全部")
        "公里数" -> newParams = newParams.copy(vehicleMileage = "不限")
        "变速箱" -> newParams = newParams.copy(gearbox = "全部")
        "座位数" -> newParams = newParams.copy(zuowei = emptyList())
        "全部车辆" -> newParams = newParams.copy(carport = "全部")
        "市场店铺" -> newParams = newParams.copy(markets = emptyList())
        "排放标准" -> newParams = newParams.copy(environmentalStandard = emptyList())
        "燃料类型" -> newParams = newParams.copy(fuel = emptyList())
        "车辆品牌" -> newParams = newParams.copy(brand = emptyList())
        "驱动方式" -> newParams = newParams.copy(driveMode = emptyList())
    }
    // Removing any tag also clears the search text.
    reloadWith(cacheKey, scope, listState, logger, newParams.copy(search = ""))
}

/**
 * Resolves the shop on the IO dispatcher, falling back to the state's shop when the loader yields
 * null. The detail page opens only for a known shop and a positive sbId; otherwise an error toast
 * is shown.
 */
internal fun openDetails(
    scope: CoroutineScope,
    state: ScoreCarsState,
    navigate: (String, Map<String, Any>) -> Unit,
    item: ScoreCarItem,
) {
    scope.launch {
        val shop = withContext(Dispatchers.IO) { OpenDetailsShopLoader()() } ?: state.shop
        val car = item.car.toRouteMap()
        // sbId and billId come from the parsed car, where each falls back to the other.
        val sbId = item.car.sbId
        val billId = item.car.billId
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

/**
 * The checks run in order: a missing shop shows an error toast, a market shop returns silently,
 * and a non-positive sbId shows an error toast. Only then is the edit data requested.
 */
internal fun openScoreEdit(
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
    if (shop.market) return
    val sbId = item.car.sbId
    if (sbId <= 0) {
        Uni.showFailToast("车辆参数错误")
        return
    }
    scope.launch {
        Uni.showLoading("加载中")
        // Any failure is logged and turned into an empty map, so the code goes on to the checks
        // below instead of throwing.
        val response = runCatching {
            withContext(Dispatchers.IO) {
                OpenScoreEditResponse(shop, item)()
            }
        }.getOrElse { error ->
            logger.error("[ScoreCarsPage] openScoreEdit failed", error.message)
            emptyMap()
        }
        // The loading dialog is closed on every path once the request ends, before any toast is
        // shown.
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
        // showTip is read first, then show, which defaults to true. So an absent from block or
        // absent flags allow editing, and an explicit false stops with a toast.
        if (from != null && !from["showTip"].asBoolean(from["show"].asBoolean(true))) {
            Uni.showToast("您不是此车辆账本内成员，无法修改")
            return@launch
        }
        // Ids in the reply take precedence, and the tapped item's ids are the fallback.
        val billId = data["billId"].asLong(item.car.billId.toLong())
        val editedSbId = data["sbId"].asLong(sbId.toLong())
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

/**
 * A pair of first visible index and pixel offset. snapshotFlow emits whenever either value
 * changes.
 */
private fun scrollPositionA(listState: LazyListState): Pair<Int, Int> =
    listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset

private fun scrollPositionB(listState: LazyListState): Pair<Int, Int> =
    listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset

/**
 * Registers one listener per selection key plus the shared reset event, and returns the
 * DisposableEffectResult that removes them all. event is the cache key handed to each handler.
 */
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
    val marketsOff = EventUtil.on(marketsEvent) { payload -> handleMarkets(state, event, scope, listState, logger, payload) }
    val brandOff = EventUtil.on(brandEvent) { payload -> handleBrand(state, event, scope, listState, logger, payload) }
    val allOff = EventUtil.on(allEvent) { payload -> handleAll(state, event, scope, listState, logger, payload) }
    val newestOff = EventUtil.on(newestEvent) { payload -> handleNewest(state, event, scope, listState, logger, payload) }
    val filterOff = EventUtil.on(filterEvent) { payload -> handleFilter(state, event, scope, listState, logger, payload) }
    // resetShopParams is not one of this page's selection keys, so it is also left out of the
    // sticky replay below.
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

    // Each off call passes back the handle its on call returned.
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
 * Replaces the market ids with those in the payload and clears the search. Other filters are kept.
 */
private fun handleMarkets(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    state.reloadWith(
        event,
        scope,
        listState,
        logger,
        state.params.copy(
            search = "",
            markets = payload.toMarketIds(),
        ),
    )
}

private fun handleBrand(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    val selection = payload.toBrandSelection()
    // A selection with neither brand nor series clears the brand filter instead of adding an empty
    // entry.
    val brands = if (selection.brand.isBlank() && selection.series.isBlank()) emptyList() else listOf(selection)
    state.reloadWith(
        event,
        scope,
        listState,
        logger,
        state.params.copy(
            search = "",
            brand = brands,
        ),
    )
}

/**
 * Sets the carport from the payload text, with 全部 given as the default, and clears the search.
 */
private fun handleAll(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    state.reloadWith(
        event,
        scope,
        listState,
        logger,
        state.params.copy(
            search = "",
            carport = payload.asFilterText("全部"),
        ),
    )
}

/**
 * Sets the sort from the payload text, with 最新上架 given as the default, and clears the search.
 */
private fun handleNewest(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    state.reloadWith(
        event,
        scope,
        listState,
        logger,
        state.params.copy(
            search = "",
            sort = payload.asFilterText("最新上架"),
        ),
    )
}

/**
 * Merges the filter page's payload onto the current params through toFilterParams, and clears the
 * search.
 */
private fun handleFilter(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, payload: Any?) {
    state.reloadWith(
        event,
        scope,
        listState,
        logger,
        payload.toFilterParams(state.params).copy(search = ""),
    )
}

/**
 * Only rebuilds the tags. Params are not changed and no fetch starts.
 */
private fun handleReset(state: ScoreCarsState, payload: Any?) {
    state.refreshSelectedList()
}

/**
 * Stores the typed text only. Nothing is fetched until submit or blur.
 */
private fun onSearchTextChange(state: ScoreCarsState, value: String) {
    state.searchText = value
}

private fun onSearchSubmitA(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, text: String) {
    state.submitSearch(event, scope, listState, logger, text)
}

private fun onSearchSubmitB(state: ScoreCarsState, event: String, scope: CoroutineScope, listState: LazyListState, logger: Logger, text: String) {
    state.submitSearch(event, scope, listState, logger, text)
}

/**
 * shopId is 0 before the shop loads. The current market ids are passed along as markets.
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

/**
 * The event key passed here is the one handleBrand listens on. The car type text is derived from
 * the loaded cars.
 */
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

// Handlers for the carport selector, sort and filter routes, plus the lazy
// list of cars with its empty state and load-more row.
private fun openCarportSelector(
  navigateTo: (String, Map<String, Any?>) -> Unit,
  state: ScoreCarsState,
  event: String
) {
  // The options come from the last reply's condition, and the current carport goes along as value.
  // The reply arrives on the carport event that handleAll handles.
  navigateTo(
    "pages/book/common/search_selector/search_selector",
    mapOf(
      "title" to "选择分店车辆",
      "list" to state.condition.carport,
      "value" to state.params.carport,
      "event" to event
    )
  )
}

private fun openSort(
  navigateTo: (String, Map<String, Any?>) -> Unit,
  event: String,
  state: ScoreCarsState
) {
  // The chosen value comes back on the sort event, which handleNewest handles.
  navigateTo(
    "pages/common/sort/sort",
    mapOf("event" to event, "cur" to state.params.sort, "setSort" to false)
  )
}

// Opens the filter page with the price section focused.
private fun openPriceFilter(
  navigateTo: (String, Map<String, Any?>) -> Unit,
  event: String,
  state: ScoreCarsState
) {
  // Takes the same arguments as openFilter plus focus 价格. Both post to the filter event, so
  // handleFilter merges either result.
  navigateTo(
    "pages/book/common/filter/filter",
    mapOf(
      "event" to event,
      "type" to "店铺",
      "condition" to state.condition.toRouteMap(),
      "param" to state.params.toRouteMap(),
      "focus" to "价格",
      "carType" to state.cars.carTypeText()
    )
  )
}

private fun openFilter(
  navigateTo: (String, Map<String, Any?>) -> Unit,
  event: String,
  state: ScoreCarsState
) {
  navigateTo(
    "pages/book/common/filter/filter",
    mapOf(
      "event" to event,
      "type" to "店铺",
      "condition" to state.condition.toRouteMap(),
      "param" to state.params.toRouteMap(),
      "carType" to state.cars.carTypeText()
    )
  )
}

private fun onRemoveSelected(
  state: ScoreCarsState,
  event: String,
  scope: CoroutineScope,
  listState: LazyListState,
  logger: Logger,
  index: Int
) {
  state.removeSelected(event, scope, listState, logger, index)
}

private fun onResetParams(
  state: ScoreCarsState,
  event: String,
  scope: CoroutineScope,
  listState: LazyListState,
  logger: Logger
) {
  state.resetParams(event, scope, listState, logger)
}

/**
 * The empty-state row replaces both the cars and the load-more row, so with no cars the list holds
 * exactly one item.
 */
private fun LazyListScope.carsListContent(
  state: ScoreCarsState,
  navigateTo: (String, Map<String, Any?>) -> Unit,
  scope: CoroutineScope,
  logger: Logger,
  event: String
) {
  if (state.cars.isEmpty()) {
    item {
      // Opens the manager page with index 0 when the empty-state prompt is tapped.
      val onOpenSetting = remember(navigateTo, state) {
        {
          navigateTo("pages/manager/manager", mapOf("index" to 0))
        }
      }
      EmptyScoreCars(
        state.loading,
        state.shop?.market == true,
        onOpenSetting
      )
    }
    return
  }

  // Keys join sbId and billId; for example, sbId 12 and billId 34 give 12_34. LazyColumn requires
  // keys to be unique, and stable keys keep the scroll position steady when pages are appended.
  itemsIndexed(state.cars, key = { _, item -> "${item.car.sbId}_${item.car.billId}" }) { _, item ->
    ShopItem(car = item.car, onClick = ScoreCarOpenDetailsAction(item, scope, state, navigateTo))
    ScoreTipRow(item, ScoreCarEditAction(item, state, scope, navigateTo, logger))
  }
  // Tapping the footer loads the next page by hand. The tap is disabled on the last page and while
  // a load-more runs.
  item {
    Box(
      modifier = Modifier
        .clickable(
          enabled = !state.lastPage && !state.loadingMore,
          onClick = remember(state, scope, logger) { { state.loadPage(scope, event, logger, false) } }
        )
    ) {
      // The second text switches between the end-of-list hint and the pull-up hint according to
      // lastPage.
      LoadMore(state.loadingMore, loadingText = listOf("正在拼命拉取...", if (state.lastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --"))
    }
  }
}

/**
 * An animated scroll on the page scope. The to-top button hides again once the derived state sees
 * index 0 with an offset of at most 120.
 */
private fun launchScrollToTop(scope: CoroutineScope, listState: LazyListState) {
  scope.launch { listState.animateScrollToItem(0) }
}

/**
 * A stateless header with a search row, a button row and, while filters are active, a scrollable
 * tag row with a clear-all button. All actions go to the callbacks.
 */
@Composable
private fun ScoreCarsFilterBar(
    isMarket: Boolean,
    condition: ScoreCondition,
    selectedList: List<ScoreSelectedItem>,
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit,
    onShopClick: () -> Unit,
    onBrandClick: () -> Unit,
    onCarportClick: () -> Unit,
    onSortClick: () -> Unit,
    onPriceClick: () -> Unit,
    onFilterClick: () -> Unit,
    onRemoveSelected: (Int) -> Unit,
    onClearSelected: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(39.dp)
                .padding(top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp),
                placeholder = "搜索",
                text = searchText,
                inputFontWeight = FontWeight.Bold,
                enterKeyType = ImeAction.Search,
                onTextChange = onSearchTextChange,
                onTextSubmit = onSearchSubmit,
                onTextBlur = onSearchBlur,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The markets button exists only for market shops.
            if (isMarket) {
                FilterButton("全部", width = 66f, onClick = onShopClick)
            }
            // With no carport options, the second button opens the car system picker. Otherwise it
            // opens the carport selector.
            FilterButton(if (condition.carport.isEmpty()) "车型" else "全部", width = 66f, onClick = {
                if (condition.carport.isEmpty()) {
                    onBrandClick()
                } else {
                    onCarportClick()
                }
            })
            FilterButton("排序", width = 66f, onClick = onSortClick)
            FilterButton("价格", width = 66f, onClick = onPriceClick)
            FilterButton("筛选", width = 66f, onClick = onFilterClick)
        }
        if (selectedList.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(id = R.color.color_F0F0F0)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(30.dp)
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Each tag reports its position, which removeSelected maps back to a filter
                    // field.
                    selectedList.forEachIndexed { index, item ->
                        SelectedTag(item = item, onClick = { onRemoveSelected(index) })
                    }
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(30.dp))
                }
                // Clear-all resets every filter and the search through resetParams.
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(30.dp)
                        .clickable(onClick = onClearSelected),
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

/**
 * width is in dp, and every caller here passes 66.
 */
@Composable
private fun FilterButton(title: String, width: Float, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .width(width.dp)
            .height(38.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        CsjText(
            text = title,
            color = colorResource(id = R.color.color_B2B2B5),
            fontSize = 14.sp,
            maxLines = 1
        )
    }
}

/**
 * Shows all values of one filter joined by spaces. Only the small delete icon is clickable, not
 * the whole tag.
 */
@Composable
private fun SelectedTag(item: ScoreSelectedItem, onClick: () -> Unit) {
    val color = colorResource(id = R.color.score_e37241)
    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .background(Color.Transparent, RoundedCornerShape(3.dp))
            .border(BorderStroke(0.5.dp, color), RoundedCornerShape(3.dp))
            .padding(start = 5.dp, end = 5.dp, top = 3.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        CsjText(
            text = item.value.joinToString(" "),
            color = color,
            fontSize = 10.sp,
            maxLines = 1,
            contentPadding = PaddingValues(0.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Image(
            painter = painterResource(id = R.drawable.delete1),
            contentDescription = null,
            modifier = Modifier
                .size(10.dp)
                .clickable(onClick = onClick),
            colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(color)
        )
    }
}

// This file holds part of the cars screen's score section: the row that shows a
// score tip for one car, and the empty-state block with its loading or prompt text.

@Composable
fun ScoreTipRow(item: ScoreCarItem, onClick: () -> Unit) {
    val score = item.score
    // The tip shows only when the flag is set and at least one text is non-blank. Otherwise a 15
    // dp spacer keeps the gap between cars.
    val showTip = score.showTip == true && (score.reason.isNotBlank() || score.tip.isNotBlank())
    if (!showTip) {
        Spacer(Modifier.height(15.dp))
        return
    }// 评分提示

    // The whole grey bar calls onClick, which carsListContent supplies as a ScoreCarEditAction.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 12.dp)
            .height(33.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.fail_icon),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(16.dp)
            )
            // The reason takes the remaining width and is cut with an ellipsis. The tip text and
            // the icon keep their natural width.
            Text(
                text = score.reason,
                modifier = Modifier.padding(start = 8.dp),
                color = Color(0xFFC40000),
                fontSize = getDisplayService().getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }// 原因

        Text(
            text = score.tip,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )// 点击提示

        Icon("\uEAC3", 14f, colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 4.dp, end = 8.dp))
    }
}

/**
 * Shows the loading GIF while loading. Otherwise it shows a no-data image and a prompt whose text
 * depends on isMarket and whose click calls onClick.
 */
@Composable
private fun EmptyScoreCars(
    loading: Boolean,
    isMarket: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(340.dp)
            .padding(top = 80.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp)
                    .size(width = 90.dp, height = 60.dp),
                contentScale = ContentScale.Fit
            )// 加载图
        } else {
            Image(
                painter = painterResource(R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 40.dp)
                    .size(125.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = if (isMarket) "点击添加市场店铺" else "请在账本(库存)里上架车辆",
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clickable { onClick() },
                color = Color(0xFFC40000),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}

/**
 * The defaults describe an empty final page.
 */
data class ScoreCarsResult(
    val cars: List<ScoreCarItem> = emptyList(),
    val data: ScoreCondition? = null,
    val totalScoreCars: Int = 0,
    val isLastPage: Boolean = true
)

/**
 * raw keeps the full source map of the car next to the parsed ShopCar.
 */
data class ScoreCarItem(
    val car: ShopCar,
    val score: ScoreTip,
    val raw: Map<String, Any?>
)

/**
 * showTip comes from the reply's flags or, if there are none, from whether any text exists.
 * ScoreTipRow still requires non-blank text before it shows anything.
 */
data class ScoreTip(
    val reason: String = "",
    val tip: String = "",
    val showTip: Boolean = false
)

/**
 * Filter options from the reply's condition block, plus the totals and the last-page flag.
 * openFilter and openCarportSelector pass these lists to the selector pages.
 */
data class ScoreCondition(
    val totals: Int = 0,
    val isLastPage: Boolean = true,
    val brand: List<String> = emptyList(),
    val gearbox: List<String> = emptyList(),
    val vehicleMileage: List<String> = emptyList(),
    val priceRate: List<String> = emptyList(),
    val cartype: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val displacement: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val outColor: List<String> = emptyList(),
    val innerColor: List<String> = emptyList(),
    val environmentalStandard: List<String> = emptyList(),
    val zuowei: List<String> = emptyList(),
    val carAge: List<String> = emptyList(),
    val carport: List<String> = emptyList()
)

/**
 * Fetches one page for a store. With a non-positive user or store id it makes no request and
 * returns the default result, which counts as an empty last page.
 */
suspend fun requestScoreCars(
    storeId: Long,
    pageIndex: Int,
    params: ShopCarQueryParams,
    logger: Logger
): ScoreCarsResult {
    val userId = userService.runtimeUserId
    if (userId <= 0L || storeId <= 0L) return ScoreCarsResult()
    /**
     * Any failure, including an unexpected response shape that fails the cast, is logged and
     * rethrown to the caller.
     */
    return try {
        val body = params.toRequestBody(userId = userId, storeId = storeId, page = pageIndex)
        val search = params.search.trim()
        // A non-empty trimmed search selects the search endpoint and adds the text to the body.
        // Otherwise the plain listing endpoint gets the same body.
        val response = if (search.isNotEmpty()) {
            httpManager.post<Map<String, Any?>>("stores/search/bills?", body + ("search" to search)) as Map<String, Any?>
        } else {
            httpManager.post<Map<String, Any?>>("stores/get/bills?", body) as Map<String, Any?>
        }
        if (response.responseCode() == 200) {
            // A 200 reply without data yields the default empty last page.
            response.mapValue("data")?.toScoreCarsResult(pageIndex) ?: ScoreCarsResult()
        } else {
            throw IllegalStateException("requestScoreCars failed: ${response.responseCode()}")
        }
    } catch (exception: Exception) {
        // The same exception is rethrown after logging, so loadPage leaves the current list as it
        // was.
        logger.warn("[ScoreCarsPage] requestScoreCars error", exception.message)
        throw exception
    }
}

/**
 * score true, the stock sale status, version V2 and the page size are fixed. Filters are sent as
 * they are, so the caller normalizes neutral values first, as loadPage does.
 */
private fun ShopCarQueryParams.toRequestBody(userId: Long, storeId: Long, page: Int): Map<String, Any?> {
    return mapOf(
        "userId" to userId,
        "storeId" to storeId,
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
        "vehicleMileage" to vehicleMileage,
        "priceRate" to priceRate,
        "displacement" to displacement,
        "cartype" to cartype,
        "carport" to carport,
        "sort" to sort,
        "score" to true,
        "saleStatus" to "库存",
        "currentPage" to page,
        "pageSize" to PAGE_SIZE,
        "version" to "V2"
    )
}

/**
 * Parses one reply's data block into the bill list, a total taken from the first positive of three
 * places, the last-page flag, and the option lists for the filter pages.
 */
private fun Map<String, Any?>.toScoreCarsResult(page: Int): ScoreCarsResult {
    val condition = mapValue("condition").orEmpty()
    val pageInfo = mapValue("pageInfo").orEmpty()
    val cars = listValue("bills").map { it.toScoreCarItem() }
    // For example, condition totals 0, top-level total 45 and pageInfo total 50 give 45.
    val totals = listOf(
        condition["totals"].asInt(),
        this["total"].asInt(),
        pageInfo["total"].asInt()
    ).firstOrNull { it > 0 } ?: 0
    val totalPage = pageInfo["totalPage"].asInt()
    // Used only when the server sends no isLastPage flag.
    val fallbackLastPage = when {
        // For example, a totalPage of 3 makes page 3 the last one.
        totalPage > 0 -> page >= totalPage
        // PAGE_SIZE is also the pageSize of the request body. With 45 totals, page 2 gives 40 < 45
        // (more to load) and page 3 gives 60 >= 45 (last page).
        totals > 0 -> page * PAGE_SIZE >= totals
        else -> cars.size < PAGE_SIZE
    }
    // The pageInfo flag is read first, then the condition flag, then the fallback. With no counts
    // at all, a page of fewer than 20 items counts as last; for example, 7 items.
    val isLastPage = pageInfo["isLastPage"].asBoolean(condition["isLastPage"].asBoolean(fallbackLastPage))

    // Some option lists are given a fallback list when passed to normalizeScoreConditionList, and
    // the rest are taken as the reply sends them. stockCount falls back to the computed totals.
    return ScoreCarsResult(
        cars = cars,
        data = ScoreCondition(
            totals = totals,
            isLastPage = isLastPage,
            brand = condition["brand"].asStringList(),
            gearbox = condition["gearbox"].asStringList().normalizeScoreConditionList(
                fallback = listOf("不限", "手动", "自动"),
                replaceAllText = true
            ),
            vehicleMileage = condition["vehicleMileage"].asStringList().normalizeScoreConditionList(
                fallback = listOf("不限", "1万公里以内", "1-5万公里", "5-10万公里", "10-20万公里", "20-40万公里", "40万公里以上")
            ),
            priceRate = condition["priceRate"].asStringList().normalizeScoreConditionList(
                fallback = listOf("不限", "4万以内", "4-6万", "6-9万", "9-20万", "20-31万", "31-42万", "42万以上")
            ),
            cartype = condition["cartype"].asStringList().normalizeScoreConditionList(
                fallback = listOf("两厢轿车", "三厢轿车", "SUV", "MPV", "跑车", "面包车/客车", "皮卡", "卡车货车"),
                includeNeutral = false
            ),
            driveMode = condition["driveMode"].asStringList().normalizeScoreConditionList(
                fallback = listOf("前驱", "后驱", "四驱"),
                includeNeutral = false
            ),
            displacement = condition["displacement"].asStringList(),
            fuel = condition["fuel"].asStringList(),
            outColor = condition["outColor"].asStringList(),
            innerColor = condition["innerColor"].asStringList(),
            environmentalStandard = condition["environmentalStandard"].asStringList(),
            zuowei = condition["zuowei"].asStringList(),
            carAge = condition["carAge"].asStringList(),
            carport = condition["carport"].asStringList()
        ),
        totalScoreCars = this["stockCount"].asInt(totals),
        isLastPage = isLastPage
    )
}

/**
 * show is read before showTip, and both fall back to whether reason or tip still has text after
 * normalizeScoreTipText.
 */
private fun Map<String, Any?>.toScoreCarItem(): ScoreCarItem {
    val score = mapValue("score").orEmpty()
    val reason = score["reason"].asString().normalizeScoreTipText()
    val tip = score["tip"].asString().normalizeScoreTipText()
    return ScoreCarItem(
        car = toShopCar(),
        score = ScoreTip(
            reason = reason,
            tip = tip,
            showTip = score["show"].asBoolean(score["showTip"].asBoolean(reason.isNotBlank() || tip.isNotBlank()))
        ),
        raw = this
    )
}

/**
 * sbId and billId fall back to each other, so a bill with only one of the two ids still fills
 * both. The English car system name is taken from the first of six spellings that has a value.
 */
private fun Map<String, Any?>.toShopCar(): ShopCar {
    val configNames = extractConfigNameList()
    return ShopCar(
        sbId = this["sbId"].asInt(this["billId"].asInt()),
        carId = this["carId"].asString(),
        carImg = this["carImg"].toImageList(),
        carVideo = this["carVideo"].asString(),
        billType = this["billType"].asString(),
        carType = this["carType"].asString(),
        truckType = this["truckType"].asString(),
        carSystem = this["carSystem"].asString(),
        carSystemEn = this["carSystemEn"].asString(
            this["carSystemEN"].asString(
                this["carSystem_en"].asString(
                    this["carSystemEnglish"].asString(
                        this["englishCarSystem"].asString(
                            this["enCarSystem"].asString()
                        )
                    )
                )
            )
        ),
        firstLicenceDate = this["firstLicenceDate"].asString(),
        vehicleMileage = this["vehicleMileage"].asString(),
        carMotor = this["carMotor"].asString(),
        carGearbox = this["carGearbox"].asString(),
        zuowei = this["zuowei"].asInt(),
        carLocation = this["carLocation"].asString(),
        shopPrice = this["shopPrice"].asString(),
        externalBiddingPrice = this["externalBiddingPrice"].asString(),
        hallShopPrice = this["hallShopPrice"].asString(),
        hallPrice = this["hallPrice"].asString(),
        priceType = this["priceType"].asInt(),
        hallPriceType = this["hallPriceType"].asInt(),
        floorPrice = this["floorPrice"].asString(),
        dyLive = this["dyLive"].asBoolean(),
        ksLive = this["ksLive"].asBoolean(),
        wxLive = this["wxLive"].asBoolean(),
        dyReason = this["dyReason"].asString(),
        ksReason = this["ksReason"].asString(),
        carVIN = this["carVIN"].asString(),
        licenseNumber = this["licenseNumber"].asString(),
        carport = this["carport"].asString(),
        carInfoType = this["carInfoType"].asString(),
        configList = configNames,
        trailerType = this["trailerType"].asString(),
        suspendType = this["suspendType"].asString(),
        axlesNumber = this["axlesNumber"].asString(),
        truckSeating = this["truckSeating"].asString(),
        truckActuator = this["truckActuator"].asString(),
        billId = this["billId"].asInt(this["sbId"].asInt()),
        click = this["click"].asBoolean(),
        depositLabel = this["depositLabel"].asString(),
        isNew = this["isNew"].asBoolean(),
        isEarnestMoney = this["isEarnestMoney"].asBoolean(),
        detectionReportId = this["detectionReportId"].asInt()
    )
}

/**
 * Single-value fields map blank or neutral text to their default, list fields go through
 * normalizeScoreFilterList, and sort falls back to 最新上架. brand, markets, search and pageIndex pass
 * through unchanged. For example, gearbox 不限 becomes 全部, and priceRate 全部 becomes 不限.
 */
private fun ShopCarQueryParams.normalizeScoreFilterDefaults(): ShopCarQueryParams {
    return copy(
        gearbox = gearbox.normalizeScoreFilterValue(defaultValue = "全部"),
        cartype = cartype.normalizeScoreFilterList(),
        priceRate = priceRate.normalizeScoreFilterValue(defaultValue = "不限"),
        carport = carport.normalizeScoreFilterValue(defaultValue = "全部"),
        outColor = outColor.normalizeScoreFilterList(),
        innerColor = innerColor.normalizeScoreFilterList(),
        carAge = carAge.normalizeScoreFilterValue(defaultValue = "全部"),
        environmentalStandard = environmentalStandard.normalizeScoreFilterList(),
        fuel = fuel.normalizeScoreFilterList(),
        driveMode = driveMode.normalizeScoreFilterList(),
        zuowei = zuowei.normalizeScoreFilterList(),
        displacement = displacement.normalizeScoreFilterValue(defaultValue = "不限"),
        vehicleMileage = vehicleMileage.normalizeScoreFilterValue(defaultValue = "不限"),
        sort = sort.normalizeScoreSortValue()
    )
}

/**
 * The text is trimmed first, so 全部 surrounded by spaces also counts as neutral.
 */
private fun String.normalizeScoreFilterValue(defaultValue: String): String {
    val normalized = trim()
    return if (normalized.isBlank() || neutralScoreFilterValues.contains(normalized)) defaultValue else normalized
}

/**
 * The same rule as normalizeScoreFilterValue, with 最新上架 as the fixed default.
 */
private fun String.normalizeScoreSortValue(): String {
    val normalized = trim()
    return if (normalized.isBlank() || neutralScoreFilterValues.contains(normalized)) "最新上架" else normalized
}

/**
 * Accepts a list, a JSON array, or a map whose markets entry holds either, and drops non-positive
 * ids. For example, [{storeId: 5}, {id: 0}] gives [5]. The identity check stops recursion into the
 * same object.
 */
private fun Any?.toMarketIds(): List<Long> {
    return when (this) {
        is List<*> -> mapNotNull { item -> item.toMarketId().takeIf { it > 0 } }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toMarketId().takeIf { it > 0 } }
        else -> {
            val raw = asMap()?.get("markets")
            if (raw != null && raw !== this) raw.toMarketIds() else listOfNotNull(toMarketId().takeIf { it > 0 })
        }
    }
}

// Maps use "storeId" and fall back to "id"; other values are read as a plain id.
private fun Any?.toMarketId(): Long {
    val map = asMap()
    return if (map != null) map["storeId"].asLong(map["id"].asLong()) else asLong()
}

/**
 * Reads route arguments. Missing single-value keys start at their defaults and neutral values are
 * normalized, then the whole result is normalized once more so the list fields are cleaned too.
 */
private fun Map<String, Any?>.toQueryParams(): ShopCarQueryParams {
    return ShopCarQueryParams(
        pageIndex = this["pageIndex"].asInt(1),
        search = this["search"].asString(),
        brand = this["brand"].toBrandSelections(),
        gearbox = this["gearbox"].asString("全部").normalizeScoreFilterValue(defaultValue = "全部"),
        cartype = this["cartype"].asStringList(),
        priceRate = this["priceRate"].asString("不限").normalizeScoreFilterValue(defaultValue = "不限"),
        carport = this["carport"].asString("全部").normalizeScoreFilterValue(defaultValue = "全部"),
        outColor = this["outColor"].asStringList(),
        innerColor = this["innerColor"].asStringList(),
        markets = this["markets"].toMarketIds(),
        carAge = this["carAge"].asString("全部").normalizeScoreFilterValue(defaultValue = "全部"),
        environmentalStandard = this["environmentalStandard"].asStringList(),
        fuel = this["fuel"].asStringList(),
        driveMode = this["driveMode"].asStringList(),
        zuowei = this["zuowei"].asStringList(),
        displacement = this["displacement"].asString("不限").normalizeScoreFilterValue(defaultValue = "不限"),
        vehicleMileage = this["vehicleMileage"].asString("不限").normalizeScoreFilterValue(defaultValue = "不限"),
        sort = this["sort"].asString("最新上架").normalizeScoreSortValue()
    ).normalizeScoreFilterDefaults()
}

/**
 * Drops entries whose brand and series are both blank. A map is searched for its brand entry, with
 * an identity check that stops recursion into the same object.
 */
private fun Any?.toBrandSelections(): List<ShopCarBrandSelection> {
    return when (this) {
        is List<*> -> mapNotNull { it.toBrandSelection().takeIf { item -> !(item.brand.isBlank() && item.series.isBlank()) } }
        is JSONArray -> asMapList().mapNotNull { item ->
            val brand = item.toBrandSelection()
            brand.takeIf { !(it.brand.isBlank() && it.series.isBlank()) }
        }
        else -> {
            val raw = asMap()?.get("brand")
            if (raw != null && raw !== this) raw.toBrandSelections() else emptyList()
        }
    }
}

/**
 * Non-map input yields an empty selection, which toBrandSelections then drops.
 */
private fun Any?.toBrandSelection(): ShopCarBrandSelection {
    val map = asMap() ?: return ShopCarBrandSelection()
    return ShopCarBrandSelection(
        brand = map["brand"].asString(),
        carBrandId = map["carBrandId"].asString(),
        series = map["series"].asString(),
        carSeriesId = map["carSeriesId"].asString()
    )
}

/**
 * The route form of the params for the filter page, with brand entries turned into plain maps.
 */
private fun ShopCarQueryParams.toRouteMap(): Map<String, Any> {
    return mapOf(
        "pageIndex" to pageIndex,
        "search" to search,
        "brand" to brand.map { item -> item.toRouteMap() },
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
}

private fun ShopCarBrandSelection.toRouteMap(): Map<String, String?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

/**
 * Builds the filter tags in a fixed order, which removeSelected relies on when it maps a tag index
 * back to a field. A tag appears only when its field differs from the neutral default after
 * normalization.
 */
private fun ShopCarQueryParams.toSelectedItems(): List<ScoreSelectedItem> {
    val normalized = normalizeScoreFilterDefaults()
    // The final filter drops tags whose value list ended up empty, such as brands whose names are
    // all blank.
    return buildList {
        if (normalized.sort != "最新上架") add(ScoreSelectedItem("排序", listOf(normalized.sort)))
        // Markets show as a single count tag; for example, 3 ids give 已选3家.
        if (normalized.markets.isNotEmpty()) add(ScoreSelectedItem("市场店铺", listOf("已选${normalized.markets.size}家")))
        // Each brand shows its brand and series joined by a space, skipping blank parts.
        if (normalized.brand.isNotEmpty()) add(ScoreSelectedItem("车辆品牌", normalized.brand.map { listOf(it.brand, it.series).filter { v -> v.isNotBlank() }.joinToString(" ") }.filter { it.isNotBlank() }))
        if (normalized.cartype.isNotEmpty()) add(ScoreSelectedItem("类型", normalized.cartype))
        if (normalized.priceRate != "不限") add(ScoreSelectedItem("价格", listOf(normalized.priceRate)))
        if (normalized.carport != "全部") add(ScoreSelectedItem("全部车辆", listOf(normalized.carport)))
        if (normalized.gearbox != "全部") add(ScoreSelectedItem("变速箱", listOf(normalized.gearbox)))
        if (normalized.outColor.isNotEmpty()) add(ScoreSelectedItem("外观", normalized.outColor))
        if (normalized.innerColor.isNotEmpty()) add(ScoreSelectedItem("内饰", normalized.innerColor))
        if (normalized.carAge != "全部") add(ScoreSelectedItem("车龄", listOf(normalized.carAge)))
        if (normalized.environmentalStandard.isNotEmpty()) add(ScoreSelectedItem("排放标准", normalized.environmentalStandard))
        if (normalized.fuel.isNotEmpty()) add(ScoreSelectedItem("燃料类型", normalized.fuel))
        if (normalized.vehicleMileage != "不限") add(ScoreSelectedItem("公里数", listOf(normalized.vehicleMileage)))
        if (normalized.driveMode.isNotEmpty()) add(ScoreSelectedItem("驱动方式", normalized.driveMode))
        if (normalized.zuowei.isNotEmpty()) add(ScoreSelectedItem("座位数", normalized.zuowei))
        if (normalized.displacement != "不限") add(ScoreSelectedItem("排量", listOf(normalized.displacement)))
    }.filter { it.value.isNotEmpty() }
}

/**
 * The route form of the reply's filter options for the filter page.
 */
private fun ScoreCondition.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "totals" to totals,
        "isLastPage" to isLastPage,
        "brand" to brand,
        "gearbox" to gearbox,
        "vehicleMileage" to vehicleMileage,
        "priceRate" to priceRate,
        "cartype" to cartype,
        "driveMode" to driveMode,
        "displacement" to displacement,
        "fuel" to fuel,
        "outColor" to outColor,
        "innerColor" to innerColor,
        "environmentalStandard" to environmentalStandard,
        "zuowei" to zuowei,
        "carAge" to carAge,
        "carport" to carport
    )
}

/**
 * Merges a filter page payload onto base. A non-null list key replaces the base list, even when
 * the list is empty, and an absent key keeps the base value. Text keys go through
 * filterTextOrBase. A non-map payload returns base unchanged, and search and pageIndex always come
 * from base.
 */
private fun Any?.toFilterParams(base: ShopCarQueryParams): ShopCarQueryParams {
    val map = asMap()?.unwrapScoreFilterPayload() ?: return base
    return base.copy(
        brand = map["brand"]?.toBrandSelections() ?: base.brand,
        gearbox = map.filterTextOrBase("gearbox", base.gearbox, defaultValue = "全部"),
        cartype = map["cartype"]?.asStringList() ?: base.cartype,
        priceRate = map.filterTextOrBase("priceRate", base.priceRate, defaultValue = "不限"),
        carport = map.filterTextOrBase("carport", base.carport, defaultValue = "全部"),
        outColor = map["outColor"]?.asStringList() ?: base.outColor,
        innerColor = map["innerColor"]?.asStringList() ?: base.innerColor,
        markets = map["markets"]?.toMarketIds() ?: base.markets,
        carAge = map.filterTextOrBase("carAge", base.carAge, defaultValue = "全部"),
        environmentalStandard = map["environmentalStandard"]?.asStringList() ?: base.environmentalStandard,
        fuel = map["fuel"]?.asStringList() ?: base.fuel,
        driveMode = map["driveMode"]?.asStringList() ?: base.driveMode,
        zuowei = map["zuowei"]?.asStringList() ?: base.zuowei,
        displacement = map.filterTextOrBase("displacement", base.displacement, defaultValue = "不限"),
        vehicleMileage = map.filterTextOrBase("vehicleMileage", base.vehicleMileage, defaultValue = "不限"),
        sort = map.filterTextOrBase("sort", base.sort, defaultValue = "最新上架", neutralValues = setOf("最新上架"))
    ).normalizeScoreFilterDefaults()
}

// Helpers that turn loose values (lists, JSON arrays, JSON objects, plain strings) into cleaned text lists and
// configuration names.
private fun Any?.asStringList(): List<String> {
    // Every branch ends in trimming, blank removal and de-duplication. For example, the text "a,
    // b,,a" gives [a, b].
    val value = this
    return when (value) {
        is List<*> -> value
            .mapNotNull { it.asFilterText().takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                value.opt(index).asFilterText().takeIf(String::isNotBlank)?.let(::add)
            }
        }
        is String -> value.trim().let { text ->
            when {
                text.isBlank() -> emptyList()
                // Text that looks like a JSON array is parsed. If parsing fails, the whole text is
                // kept as one item.
                text.startsWith("[") -> runCatching {
                    val array = JSONArray(text)
                    buildList {
                        for (index in 0 until array.length()) {
                            array.opt(index).asFilterText().takeIf(String::isNotBlank)?.let(::add)
                        }
                    }
                }.getOrElse { listOf(text) }
                // Plain text is split on ASCII commas only.
                text.contains(",") -> text.split(",").map(String::trim).filter(String::isNotBlank)
                else -> listOf(text)
            }
        }
        // Objects yield the first non-empty list found under the known keys, in this order.
        is JSONObject -> value.asMap()?.let { map ->
            listOf("list", "items", "values", "selected", "value", "name", "label", "title", "text").firstNotNullOfOrNull { key ->
                map[key].asStringList().takeIf { it.isNotEmpty() }
            }
        } ?: emptyList()
        is Map<*, *> -> value.asMap()?.let { map ->
            listOf("list", "items", "values", "selected", "value", "name", "label", "title", "text").firstNotNullOfOrNull { key ->
                map[key].asStringList().takeIf { it.isNotEmpty() }
            }
        } ?: emptyList()
        else -> emptyList()
    }.map(String::trim).filter(String::isNotBlank).distinct()
}

/**
 * Tries the top-level list keys in order, then the listed keys inside a config map, and finally
 * reads config itself. The first non-empty result is returned.
 */
private fun Map<String, Any?>.extractConfigNameList(): List<String> {
    listOf("configList", "configs", "carConfigList", "carConfigs", "configItems").forEach { key ->
        this[key].asConfigNameList().takeIf { it.isNotEmpty() }?.let { return it }
    }
    this["config"].asMap()?.let { configMap ->
        listOf("list", "configList", "configs", "carConfigList", "remarks", "description", "desc", "content").forEach { key ->
            configMap[key].asConfigNameList().takeIf { it.isNotEmpty() }?.let { return it }
        }
    }
    return this["config"].asConfigNameList()
}

/**
 * Lists and arrays take one name from each element, strings are split, and maps recurse through
 * extractConfigNameList. List and string results pass through normalizeConfigNameList.
 */
private fun Any?.asConfigNameList(): List<String> {
    val value = this
    return when (value) {
        is List<*> -> value
            .mapNotNull { item -> item.asConfigNameString().takeIf { it.isNotBlank() } }
            .normalizeConfigNameList()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                value.opt(index).asConfigNameString().takeIf { it.isNotBlank() }?.let(::add)
            }
        }.normalizeConfigNameList()
        is String -> splitConfigNameText(value).normalizeConfigNameList()
        is JSONObject -> value.asMap()?.extractConfigNameList() ?: emptyList()
        is Map<*, *> -> value.asMap()?.extractConfigNameList() ?: emptyList()
        else -> emptyList()
    }
}

/**
 * A map yields the first non-blank text under the listed keys, in that order, or an empty string.
 * Any other value is read as a string.
 */
private fun Any?.asConfigNameString(): String {
    return asMap()?.let { map ->
        listOf(
            "name",
            "configName",
            "carConfigName",
            "paramName",
            "cnName",
            "label",
            "title",
            "value",
            "text",
            "content",
            "remarks",
            "remark",
            "description",
            "desc",
        ).firstNotNullOfOrNull { key ->
            map[key].asString().takeIf(String::isNotBlank)
        } ?: ""
    } ?: asString()
}

// Splits every entry further and keeps at most twelve distinct names.
private fun List<String>.normalizeConfigNameList(): List<String> {
    // For example, the entries "A/B" and "B C" give [A, B, C].
    return flatMap(::splitConfigNameText)
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
        .take(12)
}

// Strips the usual config labels, then parses JSON text or splits on common separators.
private fun splitConfigNameText(value: String): List<String> {
    // 等等配置 is replaced before 等配置, because the other order would leave a stray 等 in the text.
    val text = value
        .replace("【配置简介】", " ")
        .replace("【配置】", " ")
        .replace("配置简介：", " ")
        .replace("配置：", " ")
        .replace("等等配置", " ")
        .replace("等配置", " ")
        .trim()
    if (text.isBlank()) return emptyList()
    return when {
        // Unlike asStringList, text that fails to parse as JSON yields no names here.
        text.startsWith("[") -> runCatching {
            JSONArray(text).asStringList()
        }.getOrDefault(emptyList())
        text.startsWith("{") -> runCatching {
            JSONObject(text).asStringList()
        }.getOrDefault(emptyList())
        else -> text.split(Regex("[\\s,，、;；/|]+")).filter(String::isNotBlank)
    }
}
