/*
 * Loads a store's info, sold count and paged car listings over HTTP, applies the results to
 * Compose state holders, and mirrors them into the store preview caches under a cache key. The
 * network helpers return a result or fall back quietly, and failures are only logged.
 * applySmoothPageState turns a paged data source plus a server result into list, page and count
 * state, then writes one snapshot to StorePreviewDataCache. refreshCarsByPull starts a first-page
 * reload guarded by the loading and refreshing flags and a bumped request version, then runs any
 * reload queued during the refresh. The map converters turn loosely typed response maps into Shop,
 * ShopCar and location models and turn cars back into route maps.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShopCarQueryParams
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.stores.stores.components.business.ShopStoresComponentsBusinessPage
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopLocationInfo
import cn.valrorio.common.models.ShopLocationPoint
import cn.valrorio.common.models.ShopOwner
import cn.valrorio.common.models.ShopUinfo
import org.json.JSONArray
import cn.valrorio.common.models.asInt
import cn.valrorio.shop.services.ShopCarBrandSelection

/**
 * Thin readers and writers over the state holders, so the loaders below can take the holders
 * themselves and update them in place.
 */
private fun shop(shopState: MutableState<Shop>): Shop = shopState.value

private fun soldCount(soldCountState: MutableIntState): Int = soldCountState.intValue

private fun setSoldCount(soldCountState: MutableIntState, value: Int) {
    soldCountState.intValue = value
}

private fun totalCount(totalCountState: MutableIntState): Int = totalCountState.intValue

private fun setTotalCount(totalCountState: MutableIntState, value: Int) {
    totalCountState.intValue = value
}

private fun carList(carsState: MutableState<List<ShopCar>>): List<ShopCar> = carsState.value

private fun setCars(carsState: MutableState<List<ShopCar>>, value: List<ShopCar>) {
    carsState.value = value
}

private fun storeCondition(conditionState: MutableState<StoreCondition>): StoreCondition =
    conditionState.value

private fun setCondition(conditionState: MutableState<StoreCondition>, value: StoreCondition) {
    conditionState.value = value
}

private fun searchText(searchTextState: MutableState<String>): String = searchTextState.value

private fun queryParams(queryParamsState: MutableState<ShopCarQueryParams>): ShopCarQueryParams =
    queryParamsState.value

private fun refreshing(refreshingState: MutableState<Boolean>): Boolean = refreshingState.value

private fun page(pageState: MutableIntState): Int = pageState.intValue

private fun setPage(pageState: MutableIntState, value: Int) {
    pageState.intValue = value
}

fun askSellState(askSellState: MutableState<AskSellState>): AskSellState = askSellState.value

private fun setAskSellState(askSellState: MutableState<AskSellState>, value: AskSellState) {
    askSellState.value = value
}

private fun selectedTab(selectedTabState: MutableState<String>): String = selectedTabState.value

/**
 * Writes the state first and then the cache under the same key, so a later cache read for cacheKey
 * returns the value now on screen.
 */
internal fun updateAskSellState(
    cacheKey: String,
    askSellState: MutableState<AskSellState>,
    value: AskSellState,
) {
    setAskSellState(askSellState, value)
    StorePreviewAskSellCache.set(cacheKey, value)
}

/**
 * Resolves the shop with a fallback chain: the server copy when the request succeeds, otherwise
 * whatever initialMap["shop"] converts to, which may itself be null.
 */
suspend fun reloadShopInfo(
    storeId: Long,
    initialMap: Map<String, Any?>,
    isAgent: Boolean,
    userId: Long,
): Shop? {
    // A non-positive storeId cannot be queried, so the shop passed in by the caller is used
    // without a request.
    if (storeId <= 0L) return initialMap["shop"].asShopOrNull()
    // An agent with a known userId queries as that user; for example, isAgent = true and userId =
    // 42 sends 42, while isAgent = false always sends the runtime user id.
    val runtimeUserId = if (isAgent && userId > 0L) userId else userService.getRuntimeUserId()
    // With no usable user id there is nothing to ask the server for, so the same fallback applies.
    if (runtimeUserId <= 0L) return initialMap["shop"].asShopOrNull()
    return runCatching {
        val response = httpManager.post<Map<String, Any?>>(
            "stores/get/info",
            mapOf(
                "storeId" to storeId,
                "userId" to runtimeUserId,
            ),
        )
        // A non-200 code yields null here, so the elvis after getOrNull falls through to the
        // initial shop, just as a thrown exception does.
        if (response.responseCode() == 200) response["data"].asShopOrNull() else null
    }.onFailure {
        storesLogger.warn("load shop error", it.message)
    }.getOrNull() ?: initialMap["shop"].asShopOrNull()
}

/**
 * Leaves the state untouched for a store without an id, on a non-200 code or on an error; errors
 * are only logged.
 */
internal suspend fun loadSoldCount(
    cacheKey: String,
    soldCountState: MutableIntState,
    shop: Shop,
) {
    if (shop.storeId <= 0) return
    runCatching {
        val response = httpManager.post<Map<String, Any?>>(
            "stores/get/soldCount",
            mapOf(
                "userId" to userService.getRuntimeUserId(),
                "storeId" to shop.storeId,
            ),
        )
        if (response.responseCode() == 200) {
            // Sets the state first because the cache copy below reads its value back from the
            // state.
            setSoldCount(soldCountState, asInt(response["data"]))
            // Copies the existing cache entry so that only soldCount changes and the cars,
            // condition and page stored there survive.
            val cached = StorePreviewDataCache.get(cacheKey)
            StorePreviewDataCache.set(
                cacheKey,
                cached.copy(soldCount = soldCount(soldCountState)),
            )
        }
    }.onFailure {
        storesLogger.warn("load sold count error", it.message)
    }
}

/**
 * Returns an empty result with a default condition when the owner or store id is unusable, and
 * null only when the request fails or the code is not 200.
 */
internal suspend fun fetchCarsPage(
    isAgent: Boolean,
    shop: Shop,
    page: Int,
    params: ShopCarQueryParams,
): StoreBillsResult? {
    // Prefers the shop owner's id from uinfo and falls back to the runtime user id narrowed to
    // Int.
    val ownerId = shop.uinfo.userId.takeIf { it > 0 } ?: userService.getRuntimeUserId().toInt()
    if (ownerId <= 0 || shop.storeId <= 0) {
        return StoreBillsResult(
            condition = StoreCondition(),
        )
    }
    val normalizedParams = params.normalizeStoreFilterDefaults()
    // Whitespace-only search text counts as no search, so "  " selects a plain listing endpoint
    // rather than a search endpoint.
    val hasSearchText = normalizedParams.search.trim().isNotEmpty()
    // Two flags choose one of four endpoints; for example, isAgent = true with search "bmw"
    // selects the citywide search, and isAgent = false with empty search selects the plain store
    // listing.
    val method = when {
        isAgent && hasSearchText -> "stores/search/bills/citywide?"
        isAgent -> "stores/get/bills/citywide?"
        hasSearchText -> "stores/search/bills?"
        else -> "stores/get/bills?"
    }
    // The body is built from the normalized params, so the defaults filled in by
    // normalizeStoreFilterDefaults are what the server receives, together with owner, store and
    // page.
    val body = normalizedParams.toStoreRequestBody(ownerId, shop.storeId, page)
    return runCatching {
        val response = httpManager.post<Map<String, Any?>>(method, body)
        if (response.responseCode() == 200) {
            response["data"].toStoreBillsResult(page)
        } else {
            null
        }
    }.onFailure {
        storesLogger.warn("load cars error", it.message)
    }.getOrNull()
}

/**
 * Derives list, page and total state from the data source and the server result, then stores the
 * same values as one cache snapshot marked loaded.
 */
internal fun applySmoothPageState(
    dataSource: SmoothPagedListDataSource<ShopCar>,
    cacheKey: String,
    conditionState: MutableState<StoreCondition>,
    carsState: MutableState<List<ShopCar>>,
    pageState: MutableIntState,
    totalCountState: MutableIntState,
    soldCountState: MutableIntState,
    result: StoreBillsResult,
) {
    setCondition(conditionState, result.condition)
    // Only the contiguous run of loaded items is shown, so the visible list never contains a gap
    // between pages.
    setCars(carsState, dataSource.contiguousLoadedItems())
    // Clamped to at least 1, so a source with no contiguous page still records page 1.
    setPage(pageState, dataSource.highestContiguousLoadedPage().coerceAtLeast(1))
    // The first positive value wins; for example, totals = 0 and stockCount = 37 gives 37, and
    // when both are 0 the data source's own count is used.
    setTotalCount(
        totalCountState,
        result.condition.totals.takeIf { it > 0 }
            ?: result.stockCount.takeIf { it > 0 }
            ?: dataSource.totalCount(),
    )
    // The snapshot is read back from the states just set, and soldCount comes from its own state
    // because the result does not carry it.
    StorePreviewDataCache.set(
        cacheKey,
        StorePreviewData(
            cars = carList(carsState),
            condition = storeCondition(conditionState),
            pageIndex = page(pageState),
            stockCount = totalCount(totalCountState),
            soldCount = soldCount(soldCountState),
            loaded = true,
        ),
    )
}

/**
 * Starts a pull-to-refresh of the first car page, or does nothing when there is no shop, the store
 * id is invalid, or a load or refresh is already running.
 */
internal fun refreshCarsByPull(
    source: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    shop: MutableState<Shop?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    requestVersion: MutableIntState,
    queryParams: MutableState<ShopCarQueryParams>,
    widecity: Boolean,
    cacheKey: String,
    condition: MutableState<StoreCondition>,
    cars: MutableState<List<ShopCar>>,
    currentPage: MutableIntState,
    totalCount: MutableIntState,
    totalCurrentCount: MutableIntState,
    pendingReload: MutableState<ShopCarQueryParams?>,
    selectedNav: MutableState<String>,
    listState: LazyListState,
    stockScrollState: ScrollState,
    listTopSignal: MutableIntState,
) {
    val selectedShop = shop.value ?: return
    if (selectedShop.storeId <= 0 || loading.value || refreshing.value) {
        return
    }
    // The new version is written before the launch and is passed to the loader as requestedPage,
    // which marks this request as the newest one.
    val requestId = requestVersion.intValue + 1
    requestVersion.intValue = requestId
    // The data source is reset to its first page synchronously, before any coroutine runs.
    source.beginFirstPage()
    // The flag is raised before launching, so a second pull in the same frame is rejected by the
    // guard above.
    refreshing.value = true
    scope.launch {
        try {
            loadFirstCarsPage(
                source = source,
                isWidecity = widecity,
                pageCounter = requestVersion,
                searchKey = cacheKey,
                conditionState = condition,
                carsState = cars,
                countState = currentPage,
                pageIndexState = totalCount,
                pageSizeState = totalCurrentCount,
                shop = selectedShop,
                params = queryParams.value,
                requestedPage = requestId
            )
        } finally {
            // A reload requested while refreshing runs once the refresh has ended.
            refreshing.value = false
            // The finally block runs whether the load succeeds, throws or is cancelled, so the
            // flag is always cleared and a queued reload is still picked up.
            val pendingParams = pendingReload.value
            if (pendingParams != null) {
                // The queued params are cleared before reloadCars runs, so one queued request
                // triggers at most one reload here, and it runs with force = true.
                pendingReload.value = null
                reloadCars(
                    tabCacheKey = cacheKey,
                    smoothList = source,
                    scope = scope,
                    queryParamsState = queryParams,
                    searchTextState = selectedNav,
                    shopState = shop,
                    pendingReloadParamsState = pendingReload,
                    loadingState = loading,
                    refreshingState = refreshing,
                    requestVersionState = requestVersion,
                    listState = listState,
                    pageScrollState = stockScrollState,
                    isWidecity = widecity,
                    conditionState = condition,
                    carsState = cars,
                    pageIndexState = currentPage,
                    stockCountState = totalCount,
                    soldCountState = totalCurrentCount,
                    stockListTopResetVersionState = listTopSignal,
                    params = pendingParams,
                    force = true
                )
            }
        }
    }
}

/**
 * Stores the parent scroll offset in pixels together with the lazy list's first visible index and
 * its pixel offset; the index and offset are both needed to restore the list position exactly.
 */
internal fun saveScrollPosition(
    key: String,
    scrollState: ScrollState,
    listState: LazyListState
) {
    StorePreviewScrollCache.set(
        key = key,
        parentScroll = scrollState.value,
        listIndex = listState.firstVisibleItemIndex,
        listOffset = listState.firstVisibleItemScrollOffset
    )
}

// Converts loosely typed maps and values into the store, car and location
// models, and builds route maps and display text from them.
internal fun Map<String, Any?>.toShopCar() = ShopCar(
    sbId = get("sbId").asInt(get("billId").asInt()),
    carId = get("carId").asString(),
    carImg = get("carImg").toImageList(),
    carVideo = get("carVideo").asString(),
    billType = get("billType").asString(),
    carType = get("carType").asString(),
    truckType = get("truckType").asString(),
    carSystem = get("carSystem").asString(),
    carSystemEn = get("carSystemEn").asString(
        get("carSystemEN").asString(
            get("carSystem_en").asString(
                get("carSystemEnglish").asString(
                    get("englishCarSystem").asString(get("enCarSystem").asString())
                )
            )
        )
    ),
    firstLicenceDate = get("firstLicenceDate").asString(),
    vehicleMileage = get("vehicleMileage").asString(),
    carMotor = get("carMotor").asString(),
    carGearbox = get("carGearbox").asString(),
    zuowei = get("zuowei").asInt(),
    carLocation = get("carLocation").asString(),
    shopPrice = get("shopPrice").asString(),
    externalBiddingPrice = get("externalBiddingPrice").asString(),
    hallShopPrice = get("hallShopPrice").asString(),
    hallPrice = get("hallPrice").asString(),
    priceType = get("priceType").asInt(),
    hallPriceType = get("hallPriceType").asInt(),
    floorPrice = get("floorPrice").asString(),
    dyLive = get("dyLive").asBoolean(),
    ksLive = get("ksLive").asBoolean(),
    wxLive = get("wxLive").asBoolean(),
    dyReason = get("dyReason").asString(),
    ksReason = get("ksReason").asString(),
    carVIN = get("carVIN").asString(),
    licenseNumber = get("licenseNumber").asString(),
    carport = get("carport").asString(),
    carInfoType = get("carInfoType").asString(),
    trailerType = get("trailerType").asString(),
    suspendType = get("suspendType").asString(),
    axlesNumber = get("axlesNumber").asString(),
    truckSeating = get("truckSeating").asString(),
    truckActuator = get("truckActuator").asString(),
    billId = get("billId").asInt(get("sbId").asInt()),
    click = get("click").asBoolean(),
    depositLabel = get("depositLabel").asString(),
    isNew = get("isNew").asBoolean(),
    isEarnestMoney = get("isEarnestMoney").asBoolean(),
    detectionReportId = get("detectionReportId").asInt()
)

/**
 * Returns an empty ImageList for anything that is not a map, and passes every URL, including
 * first, through fillImageUrl.
 */
private fun Any?.toImageList(): ImageList {
    val source = asMap() ?: return ImageList()
    return ImageList(
        list = source["list"].asMapList().map { item ->
            ImageItem(
                sortIndex = item["sortIndex"].asInt(),
                type = item["type"].asInt(),
                url = item["url"].asString().fillImageUrl(),
                remarks = item["remarks"].asString()
            )
        },
        first = source["first"].asString().fillImageUrl()
    )
}

private fun String.fillImageUrl(): String {
    val value = trim()
    if (value.isBlank() || value.startsWith("http://") || value.startsWith("https://")) {
        return value
    }
    return "https://img.example/img/$value"
}
/**
 * Keeps only the fields used for navigation; storeId is added only when positive, so the default
 * of 0 leaves the key out.
 */
private fun ShopCar.toRouteMap(storeId: Int = 0): Map<String, Any?> {
    return buildMap {
        put("sbId", sbId)
        put("carId", carId)
        put("billId", billId)
        put("carSystem", carSystem)
        put("carSystemEn", carSystemEn)
        put("carType", carType)
        put("shopPrice", shopPrice)
        put("hallShopPrice", hallShopPrice)
        put("externalBiddingPrice", externalBiddingPrice)
        put("hallPrice", hallPrice)
        put("carImg", routeImageMap())
        if (storeId > 0) put("storeId", storeId)
    }
}

/**
 * Emits the same keys that toImageList reads. Its URLs are already absolute, so converting this
 * map back leaves them unchanged; a carImg that is not an ImageList gives an empty map.
 */
private fun ShopCar.routeImageMap(): Map<String, Any?> {
    val imageList = carImg as? ImageList ?: return emptyMap()
    return mapOf(
        "first" to imageList.first,
        "list" to imageList.list.map { item ->
            mapOf(
                "sortIndex" to item.sortIndex,
                "type" to item.type,
                "url" to item.url,
                "remarks" to item.remarks
            )
        }
    )
}

/**
 * A null shop and a blank or empty name both get the fixed fallback label.
 */
internal fun Shop?.storeNameOrDefault(): String {
    return this?.storeName?.takeIf { it.isNotBlank() } ?: "默认店铺"
}

/**
 * The flags are compared as the string "1", so either flag set to "1" is enough; any other value,
 * including "true", counts as unset.
 */
internal fun Shop?.hasAgency(): Boolean {
    if (this == null) return false
    return applyAgency == "1" || agencyCar == "1"
}

/**
 * Returns a Shop unchanged, returns null for anything that is not a map, and otherwise builds a
 * Shop field by field from the map's keys.
 */
internal fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) return this
    val root = asMap() ?: return null
    // Missing or non-map uinfo and owner entries become empty maps, so their fields take the
    // converters' null results instead of failing.
    val uinfo = root["uinfo"].asMap().orEmpty()
    val owner = root["owner"].asMap().orEmpty()
    return Shop(
        uinfo = ShopUinfo(
            wx = uinfo["wx"].asString(),
            phone = uinfo["phone"].asString(),
            portraitUrl = uinfo["portraitUrl"].asString(),
            nickname = uinfo["nickname"].asString(),
            userId = uinfo["userId"].asInt()
        ),
        storeNumber = root["storeNumber"].asString(),
        ranklist = root["ranklist"].asString(),
        carDelete = root["carDelete"].asString(),
        customPricetag = root["customPricetag"].asBoolean(),
        hideDj = root["hideDj"].asBoolean(),
        businessOff = root["businessOff"].asString(),
        carAddOwner = root["carAddOwner"].asString(),
        storePortrait = root["storePortrait"].asString(),
        showSyncStatus = root["showSyncStatus"].asBoolean(),
        wxLive = root["wxLive"].asBoolean(),
        corps = root["corps"].asAnyList(),
        storeRole = root["storeRole"].asString(),
        market = root["market"].asBoolean(),
        marketShop = root["marketShop"].asBoolean(),
        staffManage = root["staffManage"].asString(),
        markets = root["markets"].asAnyList(),
        agencyCar = root["agencyCar"].asString(),
        storeBg = root["storeBg"].asString(),
        marketPhone = root["marketPhone"].asString(),
        popularize = root["popularize"].asString(),
        hideXdj = root["hideXdj"].asBoolean(),
        showXdj = root["showXdj"].asBoolean(),
        businessShow = root["businessShow"].asString(),
        vipStatus = root["vipStatus"].asString(),
        stockCount = root["stockCount"].asInt(),
        storeOwner = root["storeOwner"].asInt(),
        applyAgency = root["applyAgency"].asString(),
        publishBoard = root["publishBoard"].asString(),
        businessTime = root["businessTime"].asString(),
        showSoldCount = root["showSoldCount"].asBoolean(),
        dyLive = root["dyLive"].asBoolean(),
        contactCount = root["contactCount"].asInt(),
        storeLocation = root["storeLocation"].asShopLocation(),
        carAdd = root["carAdd"].asString(),
        corpLicense = root["corpLicense"].asString(),
        shopImg = root["shopImg"].asStringList(),
        storeName = root["storeName"].asString(),
        showShop = root["showShop"].asString(),
        owner = ShopOwner(
            phone = owner["phone"].asString(),
            portraitUrl = owner["portraitUrl"].asString(),
            nickname = owner["nickname"].asString(),
            userId = owner["userId"].asInt()
        ),
        businessService = root["businessService"].asBusinessServiceList(),
        carRefresh = root["carRefresh"].asString(),
        adjustPrice = root["adjustPrice"].asString(),
        corpName = root["corpName"].asString(),
        sharePrize = root["sharePrize"].asBoolean(),
        companyIntro = root["companyIntro"].asString(),
        storeId = root["storeId"].asInt(),
        bindCorp = root["bindCorp"].asString(),
        corpStatus = root["corpStatus"].asString(),
        ksLive = root["ksLive"].asBoolean(),
        printPricetag = root["printPricetag"].asBoolean(),
        contacts = root["contacts"].asAnyList(),
        switchLang = root["switchLang"].asBoolean()
    )
}

/**
 * Each location level accepts an already-typed model, converts a map, and otherwise falls back to
 * a default instance, so a partial location never yields null.
 */
private fun Any?.asShopLocation(): ShopLocation {
    if (this is ShopLocation) return this
    val source = asMap() ?: return ShopLocation()
    return ShopLocation(
        address = source["address"].asString(),
        province = source["province"].asString(),
        city = source["city"].asString(),
        location = source["location"].asShopLocationInfo()
    )
}

/**
 * Nested under the location's "location" key and built the same way.
 */
private fun Any?.asShopLocationInfo(): ShopLocationInfo {
    if (this is ShopLocationInfo) return this
    val source = asMap() ?: return ShopLocationInfo()
    return ShopLocationInfo(
        address = source["address"].asString(),
        title = source["title"].asString(),
        location = source["location"].asShopLocationPoint()
    )
}

/**
 * The innermost level reads lng and lat as doubles.
 */
private fun Any?.asShopLocationPoint(): ShopLocationPoint {
    if (this is ShopLocationPoint) return this
    val source = asMap() ?: return ShopLocationPoint()
    return ShopLocationPoint(
        lng = source["lng"].asDouble(),
        lat = source["lat"].asDouble()
    )
}

/**
 * Accepts a JSONArray, a List or a JSON string. Elements that do not convert to an item are
 * dropped, malformed JSON or any other type gives an empty list, and a string that parses is
 * handled again through the JSONArray branch.
 */
private fun Any?.asBusinessServiceList(): List<BusinessServiceItem> {
    // JSONArray elements are read with opt by index, so the index loop runs from 0 until length()
    // and never goes out of range.
    return when (this) {
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asBusinessServiceItemOrNull() }
        is List<*> -> mapNotNull { it.asBusinessServiceItemOrNull() }
        is String -> runCatching { JSONArray(this).asBusinessServiceList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}
