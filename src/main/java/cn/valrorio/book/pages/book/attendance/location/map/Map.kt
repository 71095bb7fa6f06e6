/*
 * Shows one location on a full-screen map, marked by two circles centred on it, with a top bar
 * whose back button calls onBack. The route's "lonlat" parameter is parsed first. If it yields a
 * pair, live location is stopped and that pair is shown. Otherwise continuous location listening
 * starts behind a loading indicator, and each update flows through resolveMapLonlat into
 * locationChange. The lonlat, waitingInitialLocation and listeningStarted states are created in
 * the page and passed to the top-level helpers, which share them. Overlays are drawn only after
 * the map reports it has loaded.
 */
package cn.valrorio.book.pages.book.attendance.location.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.TiandiMap
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.components.TiandiMapOverOption
import cn.valrorio.common.services.GetCurrentLocationOptions
import cn.valrorio.common.services.LocationInfo
import cn.valrorio.common.services.LocationService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getConfigService
import cn.valrorio.core.utils.Logger

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Passed to Logger and also repeated inside each message prefix.
 */
private const val MAP_LOG_TAG = "AttendanceMap"
private const val MAP_OVER_TYPE_CIRCLE = "circle"
private const val MAP_OVER_LINE_STYLE = "solid"
/**
 * Height in dp of the white strip laid over the bottom edge of the map area.
 */
private const val MAP_BOTTOM_MASK_HEIGHT = 30
/**
 * Radius of the outer, half-opaque circle; the inner, fully opaque circle below uses the smaller
 * radius.
 */
private const val MAP_BIG_CIRCLE_RAD = 50.0
private const val MAP_SMALL_CIRCLE_RAD = 10.0

@Composable
fun Map(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Forwards every argument unchanged. MapPage, AttendanceLocationMapMapPage and
    // CashbookAttendanceLocationMapMapPageBuilder below do exactly the same.
    BookAttendanceLocationMapMapPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun MapPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceLocationMapMapPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun AttendanceLocationMapMapPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceLocationMapMapPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookAttendanceLocationMapMapPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceLocationMapMapPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookAttendanceLocationMapMapPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger(MAP_LOG_TAG) }
    val locationService = remember { LocationService.getInstance() }
    val mapController = remember { TiandiMapController() }
    val scope = rememberCoroutineScope()
    // Keeps NavBar calling the latest onBack even if the caller passes a new lambda on
    // recomposition.
    val currentOnBack by rememberUpdatedState(onBack)
    // Recomputed on each composition. It is a key of the overlay effect, so a colour change
    // redraws the circles.
    val heatCenterColor = toCssColor(colorResource(R.color.color_C40000))

    // Coordinate pair parsed from the route. It is empty when the route gave no usable pair.
    val routeLonlat = remember { mutableStateOf<List<Double>>(emptyList()) }
    val tiandituKey = remember { mutableStateOf("") }
    // Coordinate pair actually shown. It stays empty until a valid location arrives, and the map
    // is not composed before then.
    val lonlat = remember { mutableStateOf<List<Double>>(emptyList()) }
    val mapReady = remember { mutableStateOf(false) }
    // True only while the loading indicator is shown for the first fix. Every path that clears it
    // also hides the loading indicator.
    val waitingInitialLocation = remember { mutableStateOf(false) }
    // Tracks whether this page started location listening, so stopLocationFlow only stops what it
    // started.
    val listeningStarted = remember { mutableStateOf(false) }

    // Reruns whenever params changes. Each run reloads the map key and decides again between a
    // fixed route point and live location.
    LaunchedEffect(params) {
        tiandituKey.value = getConfigService().getConfig().tiandituKey.trim()
        logger.info("[${MAP_LOG_TAG}] syncSystemConfig from ConfigService")
        routeLonlat.value = resolveRouteLonlat(params.get("lonlat"))
        // A size of 2 means the route supplied a pair, e.g. "116.4,39.9" gives [116.4, 39.9].
        // locationChange still checks the ranges: a pair such as "200,10" leaves lonlat empty, and
        // no listening is started.
        if (routeLonlat.value.size == 2) {
            stopLocationFlow(locationService, listeningStarted, waitingInitialLocation)
            locationChange(lonlat, waitingInitialLocation, routeLonlat.value)
        } else {
            startLocationFlow(locationService, logger, listeningStarted, waitingInitialLocation, scope, lonlat)
        }
    }

    // Runs when the map finishes loading, when the location changes, or when the colour changes.
    // The circles are replaced and the view is centred only once both a loaded map and a pair
    // exist.
    LaunchedEffect(mapReady.value, lonlat.value, heatCenterColor) {
        if (mapReady.value && lonlat.value.size == 2) {
            val longitude = lonlat.value.get(0)
            val latitude = lonlat.value.get(1)
            mapController.setOvers(buildLocationOvers(longitude, latitude, heatCenterColor))
            mapController.setCenter(longitude, latitude, null)
        }
    }

    // On leaving the page, listening is stopped whatever listeningStarted says. The loading
    // indicator is hidden if no fix ever arrived.
    DisposableEffect(Unit) {
        onDispose {
            locationService.stopLocationListening()
            if (waitingInitialLocation.value) {
                Uni.hideLoading()
            }
        }
    }

    Column(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = stringResource(R.string.attendance_location_map_title),
            onBackClick = currentOnBack
        )
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.BottomStart) {
            // Because the map is composed only after the first location, onLoaded, and so
            // mapReady, can only happen after lonlat is set.
            if (lonlat.value.isNotEmpty()) {
                TiandiMap(
                    controller = mapController,
                    mapKey = tiandituKey.value,
                    lonlat = lonlat.value,
                    showLocationIcon = true,
                    modifier = Modifier.fillMaxSize(),
                    onLocation = { getLocation(scope, locationService, logger, lonlat, waitingInitialLocation) },
                    onLoaded = { mapReady.value = true }
                )
            }
            // Declared after the map, so it is drawn on top. Alignment.BottomStart pins it to the
            // bottom.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(MAP_BOTTOM_MASK_HEIGHT.dp)
                    .background(colorResource(R.color.color_FFFFFF))
            )
        }
    }
}

/**
 * locationChange
 * @param lonlat `MutableState<List<Double>>` 经纬度状态
 * @param waitingInitialLocation `MutableState<Boolean>` 首次加载定位等待状态
 * @param location `List<Double>` 目标经纬度
 * @return Unit
 */
internal fun locationChange(
    lonlat: MutableState<List<Double>>,
    waitingInitialLocation: MutableState<Boolean>,
    location: List<Double>
) {
    // Entries beyond the first two are ignored. Fewer than two, or a pair outside the valid
    // ranges, leaves the current location unchanged.
    if (location.size < 2) return
    if (!isValidLonLat(location.get(0), location.get(1))) return
    lonlat.value = listOf(location.get(0), location.get(1))
    // Only the first accepted location hides the loading indicator. Later updates just replace
    // lonlat.
    if (waitingInitialLocation.value) {
        waitingInitialLocation.value = false
        Uni.hideLoading()
    }
}

/**
 * stopLocationFlow
 * @param locationService `LocationService` 定位服务
 * @param listeningStarted `MutableState<Boolean>` 监听状态
 * @param waitingInitialLocation `MutableState<Boolean>` 首次加载定位等待状态
 * @return Unit
 */
private fun stopLocationFlow(
    locationService: LocationService,
    listeningStarted: MutableState<Boolean>,
    waitingInitialLocation: MutableState<Boolean>
) {
    // Each block checks its own flag and then clears it, so a repeated call does nothing.
    if (listeningStarted.value) {
        locationService.stopLocationListening()
        listeningStarted.value = false
    }
    if (waitingInitialLocation.value) {
        waitingInitialLocation.value = false
        Uni.hideLoading()
    }
}

/**
 * startLocationFlow
 * @param locationService `LocationService` 定位服务
 * @param logger `Logger` 日志器
 * @param listeningStarted `MutableState<Boolean>` 监听状态
 * @param waitingInitialLocation `MutableState<Boolean>` 首次加载定位等待状态
 * @param scope `CoroutineScope` 协程作用域
 * @param lonlat `MutableState<List<Double>>` 经纬度状态
 * @return Unit
 */
private fun startLocationFlow(
    locationService: LocationService,
    logger: Logger,
    listeningStarted: MutableState<Boolean>,
    waitingInitialLocation: MutableState<Boolean>,
    scope: CoroutineScope,
    lonlat: MutableState<List<Double>>
) {
    // Undoes any earlier listener and loading indicator first, so the indicator is not shown
    // twice.
    stopLocationFlow(locationService, listeningStarted, waitingInitialLocation)
    waitingInitialLocation.value = true
    Uni.showLoading()
    runCatching {
        // Set before the call so that, if startLocationListening throws, the stop in onFailure
        // still stops listening.
        listeningStarted.value = true
        // Updates can arrive repeatedly. Each one is handed to the page's coroutine scope before
        // the states are changed.
        locationService.startLocationListening { info ->
            scope.launch {
                locationChange(lonlat, waitingInitialLocation, resolveMapLonlat(info))
            }
        }
    }.onFailure { error ->
        logger.error("[${MAP_LOG_TAG}] startLocationFlow error", error.message)
        stopLocationFlow(locationService, listeningStarted, waitingInitialLocation)
    }
}

/**
 * getLocation
 * @param scope `CoroutineScope` 协程作用域
 * @param locationService `LocationService` 定位服务
 * @param logger `Logger` 日志器
 * @param lonlat `MutableState<List<Double>>` 经纬度状态
 * @param waitingInitialLocation `MutableState<Boolean>` 首次加载定位等待状态
 * @param retryCount `Int` 重试次数
 * @return Unit
 */
private fun getLocation(
    scope: CoroutineScope,
    locationService: LocationService,
    logger: Logger,
    lonlat: MutableState<List<Double>>,
    waitingInitialLocation: MutableState<Boolean>,
    retryCount: Int = 0
) {
    scope.launch {
        runCatching {
            val info = locationService.getCurrentLocation(GetCurrentLocationOptions(true, "attendance"))
            locationChange(lonlat, waitingInitialLocation, resolveMapLonlat(info))
        }.onFailure { error ->
            logger.error("[${MAP_LOG_TAG}] getLocation error", error.message)
            // retryCount starts at 0 and is retried while below 3. That allows at most four
            // attempts, one second apart; after the fourth failure nothing more happens.
            if (retryCount < 3) {
                delay(1000)
                // Retries by launching a fresh coroutine with an incremented count rather than
                // looping.
                getLocation(scope, locationService, logger, lonlat, waitingInitialLocation, retryCount + 1)
            }
        }
    }
}

/**
 * buildLocationOvers
 * @param longitude `Double` 经度
 * @param latitude `Double` 纬度
 * @param circleColor `String` 颜色
 * @return `List<TiandiMapOverOption>` 覆盖物列表
 */
private fun buildLocationOvers(longitude: Double, latitude: Double, circleColor: String): List<TiandiMapOverOption> {
    // Both circles share the centre and colour. The outer one has radius 50 at 0.5 opacity and
    // fill; the inner one has radius 10 at full opacity.
    return listOf(
        TiandiMapOverOption(
            type = MAP_OVER_TYPE_CIRCLE,
            color = circleColor,
            weight = 0,
            opacity = 0.5,
            fillColor = circleColor,
            fillOpacity = 0.5,
            lineStyle = MAP_OVER_LINE_STYLE,
            rad = MAP_BIG_CIRCLE_RAD,
            lon = longitude,
            lat = latitude
        ),
        TiandiMapOverOption(
            type = MAP_OVER_TYPE_CIRCLE,
            color = circleColor,
            weight = 0,
            opacity = 1.0,
            fillColor = circleColor,
            fillOpacity = 1.0,
            lineStyle = MAP_OVER_LINE_STYLE,
            rad = MAP_SMALL_CIRCLE_RAD,
            lon = longitude,
            lat = latitude
        )
    )
}

/**
 * resolveRouteLonlat
 * @param routeValue `Any?` 路由原始经纬度参数
 * @return `List<Double>` 标准经纬度
 */
private fun resolveRouteLonlat(routeValue: Any?): List<Double> {
    // Accepts text, JSONArray, List and Array values. Anything else, including null, gives an
    // empty list, which makes the page fall back to live location.
    return when (routeValue) {
        is String -> parseLonlatText(routeValue)
        is JSONArray -> toNumberList(routeValue)
        is List<*> -> toNumberList(routeValue)
        is Array<*> -> toNumberList(routeValue.toList())
        else -> emptyList()
    }
}

/**
 * parseLonlatText
 * @param text `String` 经纬度字符串
 * @return `List<Double>` 经纬度数组
 */
private fun parseLonlatText(text: String): List<Double> {
    // Example: " 116.4 , 39.9 " splits into " 116.4 " and " 39.9 ", which toRouteNumber trims to
    // [116.4, 39.9]. "116.4" alone gives an empty list, and "a,39.9" also gives an empty list.
    val parts = text.trim().split(",")
    if (parts.size < 2) return emptyList()
    val longitude = toRouteNumber(parts.get(0))
    val latitude = toRouteNumber(parts.get(1))
    return if (longitude != null && latitude != null) listOf(longitude, latitude) else emptyList()
}

/**
 * toNumberList
 * @param array `JSONArray` 路由经纬度数组
 * @return `List<Double>` 经纬度数组
 */
private fun toNumberList(array: JSONArray): List<Double> {
    // Non-numeric entries are skipped, not rejected. For example, ["x", 116.4, 39.9] yields
    // [116.4, 39.9]. Only the first two numbers found are kept.
    val result = mutableListOf<Double>()
    for (index in 0 until array.length()) {
        val value = toRouteNumber(array.opt(index))
        if (value != null) result.add(value)
    }
    val firstTwo = result.take(2)
    return if (firstTwo.size == 2) firstTwo else emptyList()
}

/**
 * toNumberList
 * @param list `List<Any?>` 路由经纬度列表
 * @return `List<Double>` 经纬度数组
 */
private fun toNumberList(list: List<Any?>): List<Double> {
    // Same rule as the JSONArray overload: skip unusable items, then keep the first two numbers or
    // return nothing.
    val result = mutableListOf<Double>()
    list.forEach { item ->
        val value = toRouteNumber(item)
        if (value != null) result.add(value)
    }
    val firstTwo = result.take(2)
    return if (firstTwo.size == 2) firstTwo else emptyList()
}

/**
 * resolveMapLonlat
 * @param info `LocationInfo` 定位信息
 * @return `List<Double>` 地图经纬度
 */
internal fun resolveMapLonlat(info: LocationInfo): List<Double> {
    // Prefers the coordinates in info.tianditu, read under either key name. The raw longitude and
    // latitude are used unless both tianditu values exist and are in range. That fallback is not
    // checked here; locationChange checks it.
    val tiandituLongitude = readCoordinateValue(info.tianditu, "longitude", "lng")
    val tiandituLatitude = readCoordinateValue(info.tianditu, "latitude", "lat")
    if (tiandituLongitude != null && tiandituLatitude != null && isValidLonLat(tiandituLongitude, tiandituLatitude)) {
        return listOf(tiandituLongitude, tiandituLatitude)
    }
    return listOf(info.longitude, info.latitude)
}

/**
 * readCoordinateValue
 * @param source `Map<String, Any?>` 原始坐标对象
 * @param primaryKey `String` 主字段
 * @param fallbackKey `String` 备用字段
 * @return `Double?` 坐标值
 */
private fun readCoordinateValue(source: Map<String, Any?>, primaryKey: String, fallbackKey: String): Double? {
    // A primary key that is present but not numeric also falls through to the fallback key.
    return toCoordinateNumber(source.get(primaryKey)) ?: toCoordinateNumber(source.get(fallbackKey))
}

/**
 * toRouteNumber
 * @param value `Any?` 路由经纬度原始值
 * @return `Double?` 转换后的数字
 */
private fun toRouteNumber(value: Any?): Double? {
    // Unlike toCoordinateNumber, booleans are accepted as numbers. A route value of [true, false]
    // becomes [1.0, 0.0].
    return when (value) {
        is Number -> value.toDouble().takeIf { it.isFiniteNumber() }
        is String -> value.trim().toDoubleOrNull()?.takeIf { it.isFiniteNumber() }
        is Boolean -> if (value) 1.0 else 0.0
        JSONObject.NULL -> null
        else -> null
    }
}

/**
 * toCoordinateNumber
 * @param value `Any?` 坐标原始值
 * @return `Double?` 转换后的数字
 */
private fun toCoordinateNumber(value: Any?): Double? {
    // Same conversion as toRouteNumber, except that booleans give null.
    return when (value) {
        is Number -> value.toDouble().takeIf { it.isFiniteNumber() }
        is String -> value.trim().toDoubleOrNull()?.takeIf { it.isFiniteNumber() }
        JSONObject.NULL -> null
        else -> null
    }
}

/**
 * isValidLonLat
 * @param longitude `Double` 经度
 * @param latitude `Double` 纬度
 * @return `Boolean` 是否合法
 */
private fun isValidLonLat(longitude: Double, latitude: Double): Boolean {
    // Both bounds are inclusive. For example, (180.0, -90.0) is valid, while (180.1, 0.0) or any
    // NaN is invalid.
    return longitude.isFiniteNumber() && latitude.isFiniteNumber() && abs(longitude) <= 180.0 && abs(latitude) <= 90.0
}

/**
 * isFiniteNumber
 * @return `Boolean` 是否有限数字
 */
private fun Double.isFiniteNumber(): Boolean = !this.isNaN() && !this.isInfinite()

/**
 * toCssColor
 * @param color `Color` Compose 颜色
 * @return `String` CSS 颜色字符串
 */
private fun toCssColor(color: Color): String {
    // Masking with 0xFFFFFF drops the alpha byte, so ARGB 0x80123456 becomes "#123456". Locale.US
    // keeps the hex digits ASCII.
    return String.format(Locale.US, "#%06X", 0xFFFFFF and color.toArgb())
}
