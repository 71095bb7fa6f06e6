package cn.valrorio.msg.pages.msg.choose_car

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.msg.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MsgChooseCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The route is params["data"] read as a map (from a Map, a JSONObject or a JSON object
    // string); if it cannot be read that way, the whole params map is used instead.
    val route = remember(params) { params["data"].asMap() ?: params }
    val scope = rememberCoroutineScope()
    // Each piece of state is remembered with route as its key, so a new route resets the list, the
    // flags and the page number.
    var cars by remember(route) { mutableStateOf<List<ShopCar>>(emptyList()) }
    var loading by remember(route) { mutableStateOf(false) }
    var loadingMore by remember(route) { mutableStateOf(false) }
    // This starts as true, so a load-more request made before the first reset load finishes is
    // ignored by the guard in loadCars.
    var isLastPage by remember(route) { mutableStateOf(true) }
    var pageNum by remember(route) { mutableIntStateOf(1) }
    var storeId by remember(route) { mutableLongStateOf(0L) }

    fun loadCars(reset: Boolean) {
        // Only one load runs at a time, because both flags block new calls. A non-reset call is
        // also dropped once the last page has been reached.
        if (loading || loadingMore || (!reset && isLastPage)) return
        scope.launch {
            if (reset) loading = true else loadingMore = true
            try {
                // The store id is resolved off the main thread on each call, including load-more
                // calls.
                val resolvedStoreId = withContext(Dispatchers.IO) { resolvedStoreId(route) }
                storeId = resolvedStoreId
                if (resolvedStoreId > 0) {
                    // A reset always asks for page 1. Otherwise the next page is requested, and
                    // pageNum is updated only after the fetch returns.
                    val nextPage = if (reset) 1 else pageNum + 1
                    val result = withContext(Dispatchers.IO) {
                        fetchChooseCarList(storeId = resolvedStoreId, pageNum = nextPage, pageSize = PAGE_SIZE)
                    }
                    // A reset replaces the list; a load-more appends. For example, 20 cars plus a
                    // second page of 15 gives 35 rows.
                    cars = if (reset) result.cars else cars + result.cars
                    pageNum = nextPage
                    isLastPage = result.isLastPage
                } else {
                    // Without a store id the list is cleared and paging stops, then the failure
                    // toast is shown.
                    cars = emptyList()
                    isLastPage = true
                    Uni.showFailToast("请选择店铺")
                }
            } finally {
                // Both flags are cleared in finally, so an exception thrown during the fetch
                // cannot leave the page stuck on the spinner or block later loads.
                loading = false
                loadingMore = false
            }
        }
    }

    LaunchedEffect(route) {
        val rawData = params["data"]
        // The page is left with an error toast only when data was supplied but could not be read
        // as a map and it is the only parameter. In every other case the first page is loaded.
        if (rawData != null && rawData.asMap() == null && params.size == 1) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        loadCars(reset = true)
    }

    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "选择车辆",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            backIconColor = colorResource(R.color.color_333333),
            titleColor = colorResource(R.color.color_333333),
            onBackClick = onBack
        )

        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // The spinner appears only for reset loads. Load-more progress is shown as a footer
            // row inside the list instead.
            when {
                loading -> {
                    CircularProgressIndicator(
                        modifier = androidx.compose.ui.Modifier.align(Alignment.Center),
                        color = colorResource(R.color.color_333333)
                    )
                }

                cars.isEmpty() -> {
                    Text(
                        text = "暂无车辆",
                        modifier = androidx.compose.ui.Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = 24.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = TextAlign.Center
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 10.dp, bottom = 18.dp)
                    ) {
                        // Keys join sbId and the row index, so the same car appearing twice across
                        // pages still gets distinct keys.
                        itemsIndexed(cars, key = { index, item -> "${item.sbId}_$index" }) { index, car ->
                            ChooseCarItem(
                                car = car,
                                onClick = {
                                    openServiceWithCar(onNavigate, car)
                                }
                            )
                            // Rendering the last row while more pages remain asks for the next
                            // page. SideEffect runs this after composition, and the guard in
                            // loadCars stops repeat calls while that page is loading.
                            if (index >= cars.lastIndex && !isLastPage) {
                                SideEffect {
                                    loadCars(reset = false)
                                }
                            }
                        }
                        if (loadingMore) {
                            item { ChooseCarLoadingMore() }
                        }
                    }
                }
            }
        }
    }
}

private fun openServiceWithCar(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    car: ShopCar
) {
    // The tapped car is sent under the "car" key as the map built by toRouteMap.
    onNavigate(
        "pages/msg/service/service",
        mapOf(
            "car" to car.toRouteMap()
        )
    )
}

/**
 * Returns a default ChooseCarListResult when the user id or store id is not positive, when the
 * request throws, when the code is not 200, or when "data" is missing.
 */
internal suspend fun fetchChooseCarList(
    storeId: Long,
    pageNum: Int,
    pageSize: Int
): ChooseCarListResult {
    val userId = userService.runtimeUserId
    if (userId <= 0L || storeId <= 0L) {
        return ChooseCarListResult()
    }
    val response = runCatching {
        // Every filter in the body is an empty list or a fixed string. Only the user, the store,
        // the page number and the page size change between calls.
        httpManager.post<Map<String, Any?>>(
            url = "stores/get/bills?",
            data = mapOf(
                "userId" to userId,
                "storeId" to storeId,
                "brand" to emptyList<String>(),
                "gearbox" to "全部",
                "outColor" to emptyList<String>(),
                "innerColor" to emptyList<String>(),
                "markets" to emptyList<String>(),
                "carAge" to "全部",
                "environmentalStandard" to emptyList<String>(),
                "fuel" to emptyList<String>(),
                "driveMode" to emptyList<String>(),
                "zuowei" to emptyList<String>(),
                "vehicleMileage" to "不限",
                "priceRate" to "不限",
                "displacement" to "不限",
                "cartype" to emptyList<String>(),
                "carport" to "全部",
                "sort" to "最新上架",
                "saleStatus" to "库存",
                "currentPage" to pageNum,
                "pageSize" to pageSize,
                "version" to "V2"
            )
        )
    }.getOrNull() ?: return ChooseCarListResult()

    // The code is read from "code", then from "status", then defaults to 0. A missing code
    // therefore counts as a failure.
    if (response.responseCode() != 200) {
        return ChooseCarListResult()
    }

    val data = response.mapValue("data") ?: return ChooseCarListResult()
    val cars = data.listValue("bills").map { it.toShopCar() }
    val condition = data.mapValue("condition").orEmpty()
    val pageInfo = data.mapValue("pageInfo").orEmpty()
    // The total is the first positive value among condition.totals, data.total and pageInfo.total.
    // If none is positive, it is 0.
    val totalCar = listOf(
        condition.anyInt("totals"),
        data.anyInt("total"),
        pageInfo.anyInt("total")
    ).firstOrNull { it > 0 } ?: 0
    val totalPages = pageInfo.anyInt("totalPage")
    // Used only when the server sends no explicit isLastPage flag
    val inferredLastPage = when {
        // For example, with pageNum 3 and totalPages 4 this is not the last page. With no page
        // count, a total of 55 and pageSize 20, 3*20 = 60 >= 55 marks it as last. With neither, a
        // page of fewer than 20 bills is treated as the last.
        totalPages > 0 -> pageNum >= totalPages
        totalCar > 0 -> pageNum * pageSize >= totalCar
        else -> cars.size < pageSize
    }

    return ChooseCarListResult(
        cars = cars,
        isLastPage = pageInfo.anyBoolean("isLastPage", condition.anyBoolean("isLastPage", inferredLastPage))
    )
}

/**
 * Each bill is read with defaults (an empty string, 0 or false) for missing or unreadable fields.
 * sbId falls back to billId and billId falls back to sbId, so either id alone fills both.
 */
private fun Map<String, Any?>.toShopCar(): ShopCar {
    val carImg = this["carImg"].toImageList()
    return ShopCar(
        sbId = anyInt("sbId", anyInt("billId")),
        carImg = carImg,
        carVideo = anyString("carVideo"),
        billType = anyString("billType"),
        carType = anyString("carType"),
        truckType = anyString("truckType"),
        carSystem = anyString("carSystem"),
        firstLicenceDate = anyString("firstLicenceDate"),
        vehicleMileage = anyString("vehicleMileage"),
        carMotor = anyString("carMotor"),
        carGearbox = anyString("carGearbox"),
        zuowei = anyInt("zuowei"),
        carLocation = anyString("carLocation"),
        shopPrice = anyString("shopPrice"),
        externalBiddingPrice = anyString("externalBiddingPrice"),
        hallShopPrice = anyString("hallShopPrice"),
        hallPrice = anyString("hallPrice"),
        priceType = anyInt("priceType"),
        hallPriceType = anyInt("hallPriceType"),
        floorPrice = anyString("floorPrice"),
        dyLive = anyBoolean("dyLive"),
        ksLive = anyBoolean("ksLive"),
        wxLive = anyBoolean("wxLive"),
        dyReason = anyString("dyReason"),
        ksReason = anyString("ksReason"),
        carVIN = anyString("carVIN"),
        licenseNumber = anyString("licenseNumber"),
        carport = anyString("carport"),
        carInfoType = anyString("carInfoType"),
        trailerType = anyString("trailerType"),
        suspendType = anyString("suspendType"),
        axlesNumber = anyString("axlesNumber"),
        truckSeating = anyString("truckSeating"),
        truckActuator = anyString("truckActuator"),
        billId = anyInt("billId", anyInt("sbId")),
        click = anyBoolean("click"),
        depositLabel = anyString("depositLabel"),
        isNew = anyBoolean("isNew"),
        isEarnestMoney = anyBoolean("isEarnestMoney"),
        detectionReportId = anyInt("detectionReportId")
    )
}

private fun ShopCar.toRouteMap(): Map<String, Any?> {
    val imageMap = carImg.toImageRouteMap()
    // A non-positive billId is replaced by sbId in the route map.
    val finalBillId = billId.takeIf { it > 0 } ?: sbId
    // Prices fall back in order. If shopPrice is "" and hallShopPrice is "12.5", basePrice is
    // "12.5". If externalBiddingPrice is "11", priceText is "11"; if it is blank, priceText is
    // "12.5".
    val basePrice = shopPrice.ifBlank { hallShopPrice }
    val externalPrice = externalBiddingPrice.ifBlank { basePrice }
    val priceText = if (externalPrice.isBlank()) basePrice else externalPrice
    // Several keys carry the same value ("id" and "sbId", "carImg" and "carImage", "name" and
    // "carSystem", the three price texts), so each is available under more than one name.
    return mapOf(
        "id" to sbId,
        "sbId" to sbId,
        "billId" to finalBillId,
        "carImg" to imageMap,
        "carImage" to imageMap,
        "carImgList" to (imageMap["list"] ?: emptyList<Any?>()),
        "img" to imageMap.anyString("first"),
        "carVideo" to carVideo,
        "billType" to billType,
        "carType" to carType,
        "truckType" to truckType,
        "carSystem" to carSystem,
        "name" to carSystem,
        "firstLicenceDate" to firstLicenceDate,
        "vehicleMileage" to vehicleMileage,
        "carMotor" to carMotor,
        "carGearbox" to carGearbox,
        "truckActuator" to truckActuator,
        "trailerType" to trailerType,
        "suspendType" to suspendType,
        "axlesNumber" to axlesNumber,
        "truckSeating" to truckSeating,
        "carLocation" to carLocation,
        "location" to carLocation,
        "wholesalePrice" to priceText,
        "salePrice" to (if (shopPrice.isBlank()) hallShopPrice else shopPrice),
        "price" to priceText,
        "priceTxt" to priceText,
        "carVIN" to carVIN,
        "licenseNumber" to licenseNumber
    )
}

/**
 * Each image URL and the "first" URL go through fillImageUrl. A value that cannot be read as a map
 * gives an empty ImageList.
 */
private fun Any?.toImageList(): ImageList = when (val map = asMap()) {
    null -> ImageList()
    else -> ImageList(
        list = map.listValue("list").map { image ->
            ImageItem(
                sortIndex = image.anyInt("sortIndex"),
                type = image.anyInt("type"),
                url = image.anyString("url").fillImageUrl(),
                remarks = image.anyString("remarks")
            )
        },
        first = map.anyString("first").fillImageUrl()
    )
}

/**
 * An ImageList is turned back into plain maps. Any other value is read as a map, or becomes an
 * empty map if it cannot be.
 */
private fun Any?.toImageRouteMap(): Map<String, Any?> = when (val image = this) {
    is ImageList -> mapOf(
        "first" to image.first,
        "list" to image.list.map {
            mapOf(
                "url" to it.url,
                "sortIndex" to it.sortIndex,
                "type" to it.type,
                "remarks" to it.remarks
            )
        }
    )
    else -> image.asMap() ?: emptyMap()
}

/**
 * Keys are converted with toString, so a null key becomes "null". The JSONObject branch and the
 * string branch both go through the JSONObject extension below, and a string that does not parse
 * gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { entry -> entry.key.toString() to entry.value }
    is JSONObject -> this.asMap()
    is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
    else -> null
}

/**
 * Elements that are not maps are dropped. A string that does not parse as a JSON array gives an
 * empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> this.asMapList()
    is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = this[key].asMapList()

/**
 * Elements that are not objects (numbers, strings, JSONObject.NULL) are skipped.
 */
private fun JSONArray.asMapList(): List<Map<String, Any?>> = (0 until length()).mapNotNull { index ->
    opt(index).asMap()
}

private fun Map<String, Any?>.responseCode(): Int = anyInt("code", anyInt("status"))

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = this[key].asMap()

/**
 * Values are copied as opt returns them, so nested JSONObject and JSONArray values stay raw until
 * asMap or asMapList reads them.
 */
private fun JSONObject.asMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    keys().forEach { key -> result[key] = opt(key) }
    return result
}

private fun Map<String, Any?>.anyString(key: String): String = when (val value = this[key]) {
    // JSON null is treated as missing. Other non-string values are printed with toString, so 12.0
    // becomes "12.0".
    null, JSONObject.NULL -> ""
    is String -> value
    else -> value.toString()
}

/**
 * Numbers are truncated, so 3.9 gives 3. A string must be a whole integer after trimming, so " 42
 * " gives 42, while "3.9" gives the default.
 */
private fun Map<String, Any?>.anyInt(key: String, default: Int = 0): Int = when (val value = this[key]) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: default
    else -> default
}

/**
 * Follows the same rules as anyInt, but with Long values.
 */
internal fun Map<String, Any?>.anyLong(key: String, default: Long = 0L): Long = when (val value = this[key]) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: default
    else -> default
}

/**
 * Any non-zero number is true, but 0.5 truncates to 0 and gives false. String tokens are compared
 * after trimming and lowercasing, so "Yes " gives true. Unrecognised text gives the default.
 */
private fun Map<String, Any?>.anyBoolean(key: String, default: Boolean = false): Boolean = when (val value = this[key]) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "y", "yes" -> true
        "0", "false", "n", "no" -> false
        else -> default
    }
    else -> default
}

private fun String.fillImageUrl(): String = trim().let { value ->
    when {
        value.isBlank() -> ""
        value.startsWith("http://") || value.startsWith("https://") -> value
        else -> OSS_IMAGE_PREFIX + value
    }
}

/**
 * This prefix is added in front of relative image paths by fillImageUrl.
 */
private const val OSS_IMAGE_PREFIX = "https://download.vendor.example/img/"

/**
 * Each list request asks for this many bills, and inferredLastPage compares against the same
 * number.
 */
private const val PAGE_SIZE = 20
