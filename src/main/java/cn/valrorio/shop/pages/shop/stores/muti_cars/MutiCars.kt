/*
 * Shows a preview list of stock cars passed in through route parameters and sends a tapped car on
 * to a details route. Parameters may arrive directly or nested under "data", as typed models,
 * maps, JSON objects or JSON strings, and private converters turn them into ShopCar, ImageList and
 * MutiCarsShop values. A LaunchedEffect parses them once for each params value and sets a resolved
 * flag, which the layout uses to choose between the list and an empty placeholder. On click the
 * car is flattened back into a plain map, with its external bidding price masked by the fuzzy
 * price type.
 */
package cn.valrorio.shop.pages.shop.stores.muti_cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.ShopInfo
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Target route for car taps, passed to onNavigate unchanged.
 */
private const val STORES_DETAILS_ROUTE = "pages/shop/stores/details/details"
private val storesMutiCarsLogger = Logger("StoresMutiCars")

@Composable
fun ShopStoresMutiCarsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // These four states survive recomposition; routeResolved stays false until loadRouteParams
    // succeeds or the failure branch sets it.
    val carList = remember { mutableStateOf<List<ShopCar>>(emptyList()) }
    val fuzzyPriceType = remember { mutableIntStateOf(0) }
    val shop = remember { mutableStateOf(MutiCarsShop()) }
    val routeResolved = remember { mutableStateOf(false) }

    // Keyed on params, so a new params map runs parsing again. When no recognised key exists, it
    // shows a failure toast and calls onBack.
    LaunchedEffect(params) {
        val ok = loadRouteParams(
            carList = carList,
            fuzzyPriceType = fuzzyPriceType,
            shop = shop,
            routeResolved = routeResolved,
            params = params
        )
        if (!ok) {
            // The flag is set before leaving so the empty placeholder, not a blank list, fills the
            // screen while the page goes back.
            routeResolved.value = true
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        NavBar("预览车辆", onBackClick = onBack)

        // This condition is the exact complement of the one below, so the list and the placeholder
        // never both take the weighted space. Before parsing finishes, the list shows empty.
        if (!routeResolved.value || carList.value.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(id = R.color.color_F0F0F0))
            ) {
                // The key joins sbId with the index so duplicate sbId values stay unique, e.g. two
                // cars with sbId 7 get "7_0" and "7_1".
                itemsIndexed(carList.value, key = { index, car -> "${car.sbId}_$index" }) { _, car ->
                    ShopItem(
                        car = car,
                        status = "库存",
                        fuzzyPriceType = fuzzyPriceType.intValue,
                        isMultiple = true,
                        isManage = true,
                        onClick = { onCarClick(onNavigate, shop, fuzzyPriceType, car) }
                    )
                }
            }
        }

        if (routeResolved.value && carList.value.isEmpty()) {
            EmptyMutiCars(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Returns false only when none of the three keys is present. Any single key is enough, and absent
 * ones fall back to an empty list, type 0 and storeId 0.
 */
private fun loadRouteParams(
    carList: MutableState<List<ShopCar>>,
    fuzzyPriceType: MutableIntState,
    shop: MutableState<MutiCarsShop>,
    routeResolved: MutableState<Boolean>,
    params: Map<String, Any?>
): Boolean {
    // Uses "data" when it converts to a map (a Map, JSONObject or JSON object string); otherwise
    // the params map itself is read.
    val routeParams = params["data"].asMap() ?: params

    if (
        !routeParams.containsKey("carList") &&
        !routeParams.containsKey("fuzzyPriceType") &&
        !routeParams.containsKey("shop")
    ) {
        return false
    }

    carList.value = routeParams["carList"].toShopCarList()
    // Clamped so masking only sees known types: "5" becomes 3, -2 becomes 0, and "2.9" parses
    // through Double to 2.
    fuzzyPriceType.intValue = routeParams["fuzzyPriceType"].asInt().coerceIn(0, 3)
    shop.value = routeParams["shop"].toMutiCarsShop()
    routeResolved.value = true
    return true
}

// Masks price digits by fuzzy type: 1 hides decimals, 2 hides the last integer digit, 3 hides the price.
private fun applyFuzzyPrice(fuzzyPriceType: MutableIntState, value: String): String {
    return when (fuzzyPriceType.intValue) {
        0 -> value
        // Type 1 examples: "12.50" gives "12.xx" and "12" gives "12.x".
        1 -> {
            if (!value.contains('.')) {
                "$value.x"
            } else {
                val integer = value.substringBefore('.')
                // The "" fallback is never used here, since the branch already knows a dot exists;
                // text after the first dot is taken.
                val decimal = value.substringAfter('.', "")
                "$integer.${"x".repeat(decimal.length)}"
            }
        }
        // Type 2 examples: "123" gives "12x" and "123.45" gives "12x.45"; an empty value gives
        // "x".
        2 -> {
            if (!value.contains('.')) {
                value.dropLast(1) + "x"
            } else {
                val integer = value.substringBefore('.')
                val decimal = value.substringAfter('.', "")
                integer.dropLast(1) + "x." + decimal
            }
        }
        // Type 3 returns "-1" instead of a masked string.
        3 -> "-1"
        else -> value
    }
}

/**
 * Builds the bill map and navigates. storeId is sent both inside "shop" and inside the bill.
 */
private fun onCarClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    shop: MutableState<MutiCarsShop>,
    fuzzyPriceType: MutableIntState,
    car: ShopCar
) {
    try {
        val bill = car.toDetailsBillMap(
            storeId = shop.value.storeId,
            externalBiddingPrice = applyFuzzyPrice(fuzzyPriceType, car.externalBiddingPrice)
        )
        onNavigate(
            STORES_DETAILS_ROUTE,
            mapOf(
                "shop" to mapOf("storeId" to shop.value.storeId),
                "bill" to bill
            )
        )
    } catch (error: Exception) {
        // Any exception during conversion or navigation is only logged by message, and no
        // navigation happens.
        storesMutiCarsLogger.error("[StoresMutiCars] onCarClick failed", error.message)
    }
}

@Composable
private fun EmptyMutiCars(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The image takes about 47% of the width at 75dp high. The bottom padding lifts it above
        // the centre of the weighted column.
        Image(
            painter = painterResource(id = R.drawable.no_bill_stock),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 120.dp)
                .fillMaxWidth(0.4667f)
                .height(75.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Typed shop models map directly, with Shop's storeId widened to Long. Anything else is read as a
 * map, and a missing or unreadable storeId becomes 0.
 */
private fun Any?.toMutiCarsShop(): MutiCarsShop {
    return when (this) {
        is MutiCarsShop -> this
        is ShopInfo -> MutiCarsShop(storeId = storeId)
        is Shop -> MutiCarsShop(storeId = storeId.toLong())
        else -> {
            val map = asMap()
            MutiCarsShop(
                storeId = map?.get("storeId").asLong()
            )
        }
    }
}

private fun Any?.toShopCarList(): List<ShopCar> {
    // Non-list input gives an empty list, and elements that are neither ShopCar nor map-like are
    // dropped.
    return asList().mapNotNull { it.toShopCarOrNull() }
}

/**
 * Missing fields fall back to defaults: "" for strings, 0 for ints, false for booleans and null
 * for carImg.
 */
private fun Any?.toShopCarOrNull(): ShopCar? {
    if (this is ShopCar) return this
    val map = asMap() ?: return null

    // carSystemEn tries several key spellings in order. The first present string, number or
    // boolean wins, and "" is the last fallback.
    return ShopCar(
        sbId = map["sbId"].asInt(),
        carId = map["carId"].asString(),
        billId = map["billId"].asInt(),
        carImg = map["carImg"].toImageListOrNull(),
        carVideo = map["carVideo"].asString(),
        billType = map["billType"].asString(),
        carType = map["carType"].asString(),
        truckType = map["truckType"].asString(),
        carSystem = map["carSystem"].asString(),
        carSystemEn = map["carSystemEn"].asString(
            map["carSystemEN"].asString(
                map["carSystem_en"].asString(
                    map["carSystemEnglish"].asString(
                        map["englishCarSystem"].asString(
                            map["enCarSystem"].asString("")
                        )
                    )
                )
            )
        ),
        firstLicenceDate = map["firstLicenceDate"].asString(),
        vehicleMileage = map["vehicleMileage"].asString(),
        carMotor = map["carMotor"].asString(),
        carGearbox = map["carGearbox"].asString(),
        zuowei = map["zuowei"].asInt(),
        carLocation = map["carLocation"].asString(),
        shopPrice = map["shopPrice"].asString(),
        externalBiddingPrice = map["externalBiddingPrice"].asString(),
        hallShopPrice = map["hallShopPrice"].asString(),
        hallPrice = map["hallPrice"].asString(),
        priceType = map["priceType"].asInt(),
        hallPriceType = map["hallPriceType"].asInt(),
        floorPrice = map["floorPrice"].asString(),
        dyLive = map["dyLive"].asBoolean(false),
        ksLive = map["ksLive"].asBoolean(false),
        wxLive = map["wxLive"].asBoolean(false),
        dyReason = map["dyReason"].asString(),
        ksReason = map["ksReason"].asString(),
        carVIN = map["carVIN"].asString(),
        licenseNumber = map["licenseNumber"].asString(),
        carport = map["carport"].asString(),
        carInfoType = map["carInfoType"].asString(),
        trailerType = map["trailerType"].asString(),
        suspendType = map["suspendType"].asString(),
        axlesNumber = map["axlesNumber"].asString(),
        truckSeating = map["truckSeating"].asString(),
        truckActuator = map["truckActuator"].asString(),
        click = map["click"].asBoolean(false),
        depositLabel = map["depositLabel"].asString(),
        isNew = map["isNew"].asBoolean(false),
        isEarnestMoney = map["isEarnestMoney"].asBoolean(false),
        detectionReportId = map["detectionReportId"].asInt()
    )
}

/**
 * Reverses the parsing into plain route values: storeId is added, externalBiddingPrice is replaced
 * by the masked string, and carImg is flattened to nested maps.
 */
private fun ShopCar.toDetailsBillMap(
    storeId: Long,
    externalBiddingPrice: String
): Map<String, Any?> {
    return mapOf(
        "sbId" to sbId,
        "carId" to carId,
        "billId" to billId,
        "storeId" to storeId,
        "carImg" to carImg.toRouteValue(),
        "carVideo" to carVideo,
        "billType" to billType,
        "carType" to carType,
        "truckType" to truckType,
        "carSystem" to carSystem,
        "carSystemEn" to carSystemEn,
        "firstLicenceDate" to firstLicenceDate,
        "vehicleMileage" to vehicleMileage,
        "carMotor" to carMotor,
        "carGearbox" to carGearbox,
        "zuowei" to zuowei,
        "carLocation" to carLocation,
        "shopPrice" to shopPrice,
        "externalBiddingPrice" to externalBiddingPrice,
        "hallShopPrice" to hallShopPrice,
        "hallPrice" to hallPrice,
        "priceType" to priceType,
        "hallPriceType" to hallPriceType,
        "floorPrice" to floorPrice,
        "dyLive" to dyLive,
        "ksLive" to ksLive,
        "wxLive" to wxLive,
        "dyReason" to dyReason,
        "ksReason" to ksReason,
        "carVIN" to carVIN,
        "licenseNumber" to licenseNumber,
        "carport" to carport,
        "carInfoType" to carInfoType,
        "trailerType" to trailerType,
        "suspendType" to suspendType,
        "axlesNumber" to axlesNumber,
        "truckSeating" to truckSeating,
        "truckActuator" to truckActuator,
        "click" to click,
        "depositLabel" to depositLabel,
        "isNew" to isNew,
        "isEarnestMoney" to isEarnestMoney,
        "detectionReportId" to detectionReportId
    )
}

/**
 * Returns null for input that is neither an ImageList nor map-like. Unreadable entries in "list"
 * are dropped, not failed.
 */
private fun Any?.toImageListOrNull(): ImageList? {
    if (this is ImageList) return this
    val map = asMap() ?: return null
    return ImageList(
        first = map["first"].asString(),
        list = map["list"].asList().mapNotNull { it.toImageItemOrNull() }
    )
}

/**
 * Fields missing from the map default to 0 or "".
 */
private fun Any?.toImageItemOrNull(): ImageItem? {
    if (this is ImageItem) return this
    val map = asMap() ?: return null
    return ImageItem(
        sortIndex = map["sortIndex"].asInt(),
        type = map["type"].asInt(),
        url = map["url"].asString(),
        remarks = map["remarks"].asString()
    )
}

/**
 * Only ImageList is expanded into nested maps; any other value, null included, passes through
 * unchanged.
 */
private fun Any?.toRouteValue(): Any? {
    return if (this is ImageList) {
        mapOf(
            "first" to first,
            "list" to list.map {
                mapOf(
                    "sortIndex" to it.sortIndex,
                    "type" to it.type,
                    "url" to it.url,
                    "remarks" to it.remarks
                )
            }
        )
    } else {
        this
    }
}

/**
 * Keys are stringified with toString, so a null key becomes "null". When two keys stringify the
 * same, the later entry wins. A string that is not a valid JSON object gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * JSONObject.NULL becomes a real null. Nested JSONObject and JSONArray values are kept as they are
 * and are converted later by asMap and asList.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        map[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            else -> value
        }
    }
    return map
}

/**
 * Every unreadable input, including a malformed JSON string, gives an empty list rather than null.
 * JSONObject.NULL elements become null, so mapNotNull callers skip them.
 */
private fun Any?.asList(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is JSONArray -> (0 until length()).map { index ->
            when (val value = opt(index)) {
                JSONObject.NULL -> null
                else -> value
            }
        }
        is String -> runCatching {
            val array = JSONArray(this)
            (0 until array.length()).map { index ->
                when (val value = array.opt(index)) {
                    JSONObject.NULL -> null
                    else -> value
                }
            }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Numbers and booleans go through toString, e.g. 100 gives "100" and 12.5 gives "12.5"; maps,
 * lists and other objects give the default.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Decimal strings are truncated through Double, e.g. "12.9" gives 12, while "abc" gives the
 * default; true and false map to 1 and 0.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong, at Int width: "7.6" gives 7 and a blank string gives the default.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Numbers count as true when their Int value is non-zero, so 0.5 is false. Strings are trimmed and
 * lowercased before matching, including the Chinese yes and no, and any other text gives the
 * default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes", "是" -> true
            "0", "false", "n", "no", "否" -> false
            else -> default
        }
        else -> default
    }
}
