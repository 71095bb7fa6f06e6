/*
 * Shows a store's car-bill detail screen. Route params go through loadRouteData into bill, shop,
 * sale-status and bids state. initCar then posts the store, bill and sbId lookup, retrying on
 * failure, and on success replaces the bill and calls getCustomizedImg to merge extra image lists.
 * Each replacement of bill data increments rootRefreshKey, which keys the Info subtree so it is
 * rebuilt. A lifecycle observer opens a page visit on resume and closes it on pause or dispose,
 * with pageVisitIdState holding the open visit id, where 0 means none is open.
 */
package cn.valrorio.shop.pages.shop.stores.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.components.GifResourceImage
import cn.valrorio.shop.pages.shop.car.details.components.info.Info
import cn.valrorio.shop.pages.shop.car.details.components.info.InfoBill
import cn.valrorio.shop.pages.shop.car.details.components.info.InfoImageItem
import cn.valrorio.shop.pages.shop.car.details.components.info.InfoImageList
import cn.valrorio.shop.pages.shop.car.details.components.info.InfoShop
import cn.valrorio.shop.pages.shop.car.details.components.info.InfoUinfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Page identifier passed to systemService.visitPage; the visit id it returns is the one leavePage
 * later closes.
 */
private const val STORES_DETAILS_PAGE_ID = 30

/**
 * Number of extra attempts initCar makes after the first failure, so a request that keeps failing
 * is sent 21 times in all.
 */
private const val STORES_DETAILS_MAX_RETRY_COUNT = 20

/**
 * Pause before each retry; with 20 retries this adds at least 10 seconds before the error modal
 * appears.
 */
private const val STORES_DETAILS_RETRY_DELAY_MS = 500L

private val storesDetailsLogger = Logger("ShopStoresDetails")

/**
 * params may carry the route fields directly or nested under "data"; onNavigate receives routes
 * from Info, with a null argument map replaced by an empty one.
 */
@Composable
fun ShopStoresDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val billState = remember { mutableStateOf(InfoBill()) }
    val shopState = remember { mutableStateOf(InfoShop()) }
    val isBids = remember { mutableStateOf(false) }
    // Seeded with the default sale status; loadRouteData overwrites it, and initCar sends it with
    // the details request.
    val saleStatusState = remember { mutableStateOf("库存") }
    val isPageReady = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    // Incremented after each bill replacement and each transition to ready; it keys Info, so that
    // subtree is discarded and recreated with fresh internal state.
    val rootRefreshKey = remember { mutableLongStateOf(0L) }
    // Visit id returned by systemService.visitPage; 0 means no visit is open, and both visitPage
    // and leavePage check for it.
    val pageVisitIdState = remember { mutableIntStateOf(0) }
    // Counts consecutive failed attempts in initCar; 0 marks the first attempt, the only one that
    // shows the global loading indicator, and a 200 response resets it.
    val initRetryCount = remember { mutableIntStateOf(0) }

    // Restarts whenever params changes, cancelling any running load, including a pending retry
    // delay, and starting again with the loading view shown.
    LaunchedEffect(params) {
        isLoading.value = true
        isPageReady.value = false

        val valid = loadRouteData(
            billState = billState,
            shopState = shopState,
            saleStatusState = saleStatusState,
            isBids = isBids,
            params = params,
        )
        // Invalid route: the page is marked ready so the loading view goes away, a failure toast
        // is shown and the screen navigates back.
        if (!valid) {
            isLoading.value = false
            isPageReady.value = true
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }

        // initCar suspends through all of its retries, so this effect stays active until the load
        // succeeds or gives up.
        initCar(
            shopState = shopState,
            billState = billState,
            isLoading = isLoading,
            isPageReady = isPageReady,
            rootRefreshKey = rootRefreshKey,
            initRetryCount = initRetryCount,
            saleStatusState = saleStatusState,
            onBack = onBack,
        )
    }

    // Keyed on lifecycleOwner, so a new owner disposes the old observer before registering a fresh
    // one.
    DisposableEffect(lifecycleOwner) {
        // When the lifecycle is already resumed, addObserver replays ON_RESUME, which opens the visit.
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            visitPage(scope, pageVisitIdState)
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> visitPage(scope, pageVisitIdState)
                // Pausing closes the visit and the next resume opens a new one, so each foreground
                // period is reported as its own visit.
                Lifecycle.Event.ON_PAUSE -> leavePage(scope, pageVisitIdState)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // The composition scope is cancelled with the dispose, so the close runs in its own scope.
            leavePage(CoroutineScope(Dispatchers.Main), pageVisitIdState)
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        // Until initCar or the invalid-route path sets isPageReady, the loading view is shown
        // instead of Info.
        if (isPageReady.value) {
            key(rootRefreshKey.longValue) {
                Info(
                    bill = billState.value,
                    shop = shopState.value,
                    isBids = isBids.value,
                    wxButtonText = "微信咨询",
                    phoneButtonText = "电话咨询",
                    onBack = onBack,
                    onNavigate = { route, map -> onNavigate(route, map ?: emptyMap()) },
                )
            }
        } else {
            // If loading has stopped but the page is not ready, this renders only an empty
            // full-size box.
            StoresDetailsLoading(isLoading = isLoading.value)
        }
    }
}

/**
 * Opens a visit only when none is recorded. The id is stored only after the suspend call returns,
 * so until then the state stays 0 and a leavePage call returns without closing anything.
 */
private fun visitPage(scope: CoroutineScope, pageVisitIdState: MutableIntState) {
    if (pageVisitIdState.intValue != 0) return
    scope.launch {
        pageVisitIdState.intValue = systemService.visitPage(STORES_DETAILS_PAGE_ID)
    }
}

/**
 * Reads and clears the id before launching the close, so a second call made right after finds 0
 * and does not close the same visit twice.
 */
internal fun leavePage(scope: CoroutineScope, pageVisitIdState: MutableIntState) {
    val currentPageVisitId = pageVisitIdState.intValue
    if (currentPageVisitId == 0) return
    pageVisitIdState.intValue = 0
    scope.launch {
        systemService.leavePage(currentPageVisitId)
    }
}

/**
 * Returns false only when the source has no "bill" key, no "shop" key and no positive storeId or
 * sbId. The source is the map found under "data" when that converts to a map, and otherwise params
 * itself.
 */
private fun loadRouteData(
    billState: MutableState<InfoBill>,
    shopState: MutableState<InfoShop>,
    saleStatusState: MutableState<String>,
    isBids: MutableState<Boolean>,
    params: Map<String, Any?>,
): Boolean {
    val source = asMap(params["data"]) ?: params
    val hasBill = source.containsKey("bill")
    if (!hasBill && !source.containsKey("shop") && asLong(source["storeId"]) <= 0L && asLong(source["sbId"]) <= 0L) {
        return false
    }

    // Without a "bill" key the whole source map is read as the bill, so flat params such as sbId 5
    // and storeId 2 give a bill whose sbId is 5.
    val rawBill = source["bill"] ?: source
    val bill = toInfoBill(rawBill)
    val rawBillMap = asMap(rawBill)
    // Uses the route's sbId when it parses as a number, otherwise the bill's own sbId; it is
    // applied below only when the bill has no positive sbId.
    val routeSbId = asLong(source["sbId"], bill.sbId)
    val routeStoreId = asLong(source["storeId"])
    val billStoreId = asLong(rawBillMap?.get("storeId"))
    val shop = toInfoShop(source["shop"])

    // Example: a bill with sbId 0 and a route sbId of 12 becomes a copy with sbId 12, while a bill
    // with sbId 3 is kept as it is.
    billState.value = if (bill.sbId <= 0L && routeSbId > 0L) bill.copy(sbId = routeSbId) else bill
    // Only storeId is carried over, taken from the first positive value in this order: shop,
    // route, then the raw bill map; for example, no shop and a route storeId of "7" give 7.
    shopState.value = InfoShop(
        storeId = when {
            shop.storeId > 0L -> shop.storeId
            routeStoreId > 0L -> routeStoreId
            billStoreId > 0L -> billStoreId
            else -> 0L
        },
    )
    // Prefers the route's saleStatus, then the bill's, and falls back to the default status when
    // the result is blank.
    saleStatusState.value = asString(source["saleStatus"], bill.saleStatus).ifBlank { "库存" }
    // Reads "isBids" first; when it is missing or unrecognised, the value parsed from "is_bids" is
    // used, and false after that.
    isBids.value = asBoolean(source["isBids"], asBoolean(source["is_bids"], false))
    return true
}

/**
 * Skipped when billId is not positive. State changes only when the response code is 200 and
 * customizedImg is true; then the three report image lists are replaced and the key is
 * incremented. Other failures are logged and swallowed.
 */
private suspend fun getCustomizedImg(
    billState: MutableState<InfoBill>,
    rootRefreshKey: MutableLongState,
) {
    val billId = billState.value.billId
    if (billId <= 0L) return

    // runCatching also catches cancellation, which is why the failure branch rethrows
    // CancellationException so the surrounding effect can still be cancelled.
    runCatching {
        httpManager.post<Map<String, Any?>>("bill/get/customizedImg", mapOf("billId" to billId))
    }.onSuccess { res ->
        if (responseCode(res) == 200) {
            val data = asMap(res["data"])
            if (data != null && asBoolean(data["customizedImg"], false)) {
                billState.value = billState.value.copy(
                    customizedImg = true,
                    carConditionReportImg = toInfoImageList(data["carConditionReportImg"]),
                    carStatusReportImg = toInfoImageList(data["carStatusReportImg"]),
                    carFlawImg = toInfoImageList(data["carFlawImg"]),
                )
                rootRefreshKey.longValue += 1L
            }
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
        storesDetailsLogger.error("[Details] getCustomizedImg failed", error.message)
    }
}

/**
 * When storeId or sbId is missing, no request is made and the page is shown from route data alone.
 * Otherwise it makes one request attempt, then either finishes, calls itself again after a delay,
 * or shows an error modal whose confirm navigates back.
 */
private suspend fun initCar(
    shopState: MutableState<InfoShop>,
    billState: MutableState<InfoBill>,
    isLoading: MutableState<Boolean>,
    isPageReady: MutableState<Boolean>,
    rootRefreshKey: MutableLongState,
    initRetryCount: MutableIntState,
    saleStatusState: MutableState<String>,
    onBack: () -> Unit,
) {
    val shopId = shopState.value.storeId
    val sbId = billState.value.sbId
    if (shopId <= 0L || sbId <= 0L) {
        isLoading.value = false
        isPageReady.value = true
        rootRefreshKey.longValue += 1L
        return
    }

    // The global indicator is shown only on the first attempt; the hideLoading call at the end of
    // that attempt removes it, so retries show only the in-page loading view.
    if (initRetryCount.intValue == 0) {
        Uni.showLoading()
    }
    isLoading.value = true

    // A null errorMessage means success; a non-200 code yields the server's msg or the default
    // text, and an exception yields the default text.
    val errorMessage = try {
        val res = httpManager.post<Map<String, Any?>>(
            "stores/get/bill/details",
            mapOf(
                "userId" to userService.runtimeUserId,
                "storeId" to shopId,
                "sbId" to sbId,
                "saleStatus" to saleStatusState.value,
            ),
        )
        // responseCode reads "code" and falls back to "status", so either field carrying 200
        // counts as success.
        when (responseCode(res)) {
            200 -> {
                initRetryCount.intValue = 0
                val data = asMap(res["data"])
                // A 200 response whose data is missing or not a map keeps the route bill and still
                // counts as success.
                if (data != null) {
                    billState.value = toInfoBill(data)
                    rootRefreshKey.longValue += 1L
                    // Runs before the page is marked ready, so the loading view stays until the
                    // customized image request has also finished.
                    getCustomizedImg(billState, rootRefreshKey)
                }
                null
            }
            else -> responseMsg(res, "网络异常，请稍后再试")
        }
    } catch (error: CancellationException) {
        // Hides the global indicator before rethrowing, so cancelling the effect mid-request does
        // not leave it on screen.
        Uni.hideLoading()
        throw error
    } catch (error: Exception) {
        storesDetailsLogger.error("[Details] initCar failed", error.message)
        "网络异常，请稍后再试"
    }

    // Reached on success and on every handled failure, so each attempt ends with the indicator
    // hidden.
    Uni.hideLoading()
    isLoading.value = false

    if (errorMessage == null) {
        isPageReady.value = true
        rootRefreshKey.longValue += 1L
        return
    }

    // Retry after a short delay until the retry limit is reached, then show the error.
    if (initRetryCount.intValue < STORES_DETAILS_MAX_RETRY_COUNT) {
        initRetryCount.intValue += 1
        delay(STORES_DETAILS_RETRY_DELAY_MS)
        // Each retry is a nested suspend call, and the retry limit bounds the nesting depth.
        initCar(
            shopState = shopState,
            billState = billState,
            isLoading = isLoading,
            isPageReady = isPageReady,
            rootRefreshKey = rootRefreshKey,
            initRetryCount = initRetryCount,
            saleStatusState = saleStatusState,
            onBack = onBack,
        )
    } else {
        // After the final failure the page is still shown with whatever bill data is present,
        // behind the modal.
        isPageReady.value = true
        rootRefreshKey.longValue += 1L
        Uni.showModal(
            content = errorMessage,
            showCancel = false,
            confirmText = "确定",
            success = { onBack() },
        )
    }
}

/**
 * Shows the animated indicator and text only while isLoading is true; otherwise the centred box
 * stays empty.
 */
@Composable
private fun StoresDetailsLoading(isLoading: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        if (isLoading) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                GifResourceImage(
                    resId = R.drawable.loading2,
                    modifier = Modifier.size(width = 90.dp, height = 60.dp),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    text = "加载中...",
                    modifier = Modifier.padding(top = 10.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(13f).sp,
                )
            }
        }
    }
}

/**
 * An InfoBill passes through unchanged, and a value that does not convert to a map gives a default
 * InfoBill; each missing or mistyped field falls back to an empty string, 0 or false through the
 * as* helpers.
 */
private fun toInfoBill(value: Any?): InfoBill {
    if (value is InfoBill) return value
    val source = asMap(value) ?: return InfoBill()

    return InfoBill(
        billId = asLong(source["billId"]),
        sbId = asLong(source["sbId"]),
        carImg = toInfoImageList(source["carImg"]),
        carVideo = asString(source["carVideo"]),
        saleStatus = asString(source["saleStatus"]),
        shopPrice = asString(source["shopPrice"]),
        externalBiddingPrice = asString(source["externalBiddingPrice"]),
        hallShopPrice = asString(source["hallShopPrice"]),
        hallPrice = asString(source["hallPrice"]),
        floorPrice = asString(source["floorPrice"]),
        priceType = asString(source["priceType"]),
        hallPriceType = asString(source["hallPriceType"]),
        showDownPayment = asString(source["showDownPayment"]),
        firstPay = asString(source["firstPay"]),
        showMonthlyInstallment = asString(source["showMonthlyInstallment"]),
        monthMoney = asString(source["monthMoney"]),
        month0 = asString(source["month0"]),
        month1 = asString(source["month1"]),
        month2 = asString(source["month2"]),
        month3 = asString(source["month3"]),
        stages = asString(source["stages"]),
        showNewprice = asBoolean(source["showNewprice"], false),
        showZdj = asBoolean(source["showZdj"], false),
        billType = asString(source["billType"]),
        carType = asString(source["carType"]),
        carSystem = asString(source["carSystem"]),
        truckType = asString(source["truckType"]),
        firstLicenceDate = asString(source["firstLicenceDate"]),
        vehicleMileage = asString(source["vehicleMileage"]),
        energyType = asString(source["energyType"]),
        environmentalStandard = asString(source["environmentalStandard"]),
        batteryLife = asString(source["batteryLife"]),
        driveMode = asString(source["driveMode"]),
        annualInspection = asString(source["annualInspection"]),
        compulsoryInsurance = asString(source["compulsoryInsurance"]),
        commercialInsurance = asString(source["commercialInsurance"]),
        huandian = asString(source["huandian"]),
        showTransferTimes = asBoolean(source["showTransferTimes"], false),
        transferTimes = asString(source["transferTimes"]),
        carLocation = asString(source["carLocation"]),
        carProvince = asString(source["carProvince"]),
        location = asString(source["location"]),
        province = asString(source["province"]),
        useProperty = asString(source["useProperty"]),
        carColor = asString(source["carColor"]),
        zuowei = asLong(source["zuowei"]),
        carMotor = asString(source["carMotor"]),
        carGearbox = asString(source["carGearbox"]),
        motorGearbox = asString(source["motorGearbox"]),
        trailerType = asString(source["trailerType"]),
        suspendType = asString(source["suspendType"]),
        horsepower = asString(source["horsepower"]),
        truckActuator = asString(source["truckActuator"]),
        tractionWeight = asString(source["tractionWeight"]),
        ratedWeight = asString(source["ratedWeight"]),
        axlesNumber = asString(source["axlesNumber"]),
        truckMeasure = asString(source["truckMeasure"]),
        truckSeating = asString(source["truckSeating"]),
        keysCount = asString(source["keysCount"]),
        cartype = asString(source["cartype"]),
        scrapDate = asString(source["scrapDate"]),
        showCustomerMaintain = asBoolean(source["showCustomerMaintain"], false),
        maintenance = asString(source["maintenance"]),
        showCustomerMaintain2 = asBoolean(source["showCustomerMaintain2"], false),
        claimSettlement = asString(source["claimSettlement"]),
        showCustomerBattery = asBoolean(source["showCustomerBattery"], false),
        batteryReport = asString(source["batteryReport"]),
        showCustomerMileagerecord = asBoolean(source["showCustomerMileagerecord"], false),
        mileagerecord = asString(source["mileagerecord"]),
        introduce = asString(source["introduce"]),
        detectionReportId = asLong(source["detectionReportId"]),
        detectionReport = asString(source["detectionReport"]),
        carId = asString(source["carId"]),
        isAccident = asBoolean(source["isAccident"], false),
        customizedImg = asBoolean(source["customizedImg"], false),
        carConditionReportImg = toInfoImageList(source["carConditionReportImg"]),
        carStatusReportImg = toInfoImageList(source["carStatusReportImg"]),
        carFlawImg = toInfoImageList(source["carFlawImg"]),
        uinfo = toInfoUinfo(source["uinfo"]),
    )
}

/**
 * Accepts either a map with "list" and "first", or a bare list, JSONArray or JSON array string;
 * for example, a string holding one object with a url gives one item and an empty first. Elements
 * that do not convert to maps are dropped.
 */
private fun toInfoImageList(value: Any?): InfoImageList {
    if (value is InfoImageList) return value
    val source = asMap(value)
    return if (source != null) {
        InfoImageList(
            list = asMapList(source["list"]).map { toInfoImageItem(it) },
            first = asString(source["first"]),
        )
    } else {
        InfoImageList(list = asMapList(value).map { toInfoImageItem(it) })
    }
}

private fun toInfoImageItem(value: Map<String, Any?>): InfoImageItem {
    return InfoImageItem(
        url = asString(value["url"]),
        type = asString(value["type"]),
    )
}

/**
 * Same pattern as toInfoBill: a ready InfoUinfo is returned as is, a non-map gives the default,
 * and fields fall back through the helpers.
 */
private fun toInfoUinfo(value: Any?): InfoUinfo {
    if (value is InfoUinfo) return value
    val source = asMap(value) ?: return InfoUinfo()
    return InfoUinfo(
        wx = asString(source["wx"]),
        phone = asString(source["phone"]),
        portraitUrl = asString(source["portraitUrl"]),
        nickname = asString(source["nickname"]),
        userId = asLong(source["userId"]),
    )
}

private fun toInfoShop(value: Any?): InfoShop {
    if (value is InfoShop) return value
    // A Shop contributes only its storeId, widened to Long.
    if (value is Shop) return InfoShop(storeId = value.storeId.toLong())
    val source = asMap(value) ?: return InfoShop()
    return InfoShop(
        storeId = asLong(source["storeId"]),
    )
}

private fun responseCode(value: Map<String, Any?>): Int {
    return asInt(value["code"], asInt(value["status"]))
}

/**
 * A missing or blank msg gives the caller's default text.
 */
private fun responseMsg(value: Map<String, Any?>, default: String): String {
    return asString(value["msg"], default).ifBlank { default }
}

/**
 * Map keys are stringified, and a String is parsed as a JSON object, giving null when parsing
 * fails. ShopCar and Shop become route-style maps, so they can be handed to the same field
 * readers.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        is ShopCar -> value.toRouteMap()
        is Shop -> mapOf("storeId" to value.storeId)
        else -> null
    }
}

/**
 * Only these fields are carried; every other bill field reads as missing and takes its default in
 * toInfoBill.
 */
private fun ShopCar.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "sbId" to sbId,
        "carId" to carId,
        "billId" to billId,
        "carSystem" to carSystem,
        "carSystemEn" to carSystemEn,
        "carType" to carType,
        "shopPrice" to shopPrice,
        "hallShopPrice" to hallShopPrice,
        "externalBiddingPrice" to externalBiddingPrice,
        "hallPrice" to hallPrice,
        "floorPrice" to floorPrice,
        "priceType" to priceType,
        "hallPriceType" to hallPriceType,
    )
}

/**
 * JSONObject.NULL is turned into Kotlin null so the helpers treat it as missing; nested JSONObject
 * and JSONArray values stay as they are and are converted later by asMap or asMapList.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = opt(key)
        result[key] = if (value == JSONObject.NULL) null else value
    }
    return result
}

/**
 * Elements that do not convert to a map, such as plain strings or numbers, are skipped instead of
 * failing.
 */
private fun JSONArray.toMapList(): List<Map<String, Any?>> {
    return buildList {
        for (index in 0 until length()) {
            asMap(opt(index))?.let { add(it) }
        }
    }
}

/**
 * Anything that is not a list, a JSONArray or a parseable array string gives an empty list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> value.toMapList()
        is String -> runCatching { JSONArray(value).toMapList() }.getOrElse { emptyList() }
        else -> emptyList()
    }
}

/**
 * Maps, lists and other objects give the default instead of their toString form.
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> default
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Numbers are truncated, so "12.9" parses through the double path to 12; true gives 1, and an
 * unparseable string gives the default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong at Int width; for example, "200" gives 200, which is the value responseCode
 * compares with.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Strings are trimmed and lowercased before matching, so " Yes " gives true. Numbers are truncated
 * before the zero test, so 2.5 gives true and 0.5 gives false, and an unrecognised string gives
 * the default.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> default
        }
        else -> default
    }
}
