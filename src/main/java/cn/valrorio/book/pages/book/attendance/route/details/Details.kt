/*
 * Shows one attendance check-in record (time, photos, remarks) above a map centred on the check-in
 * point. Navigation params are parsed once per params value into remembered MutableState holders,
 * which the private helpers read and write through thin accessor functions. A missing or empty
 * record shows a toast and navigates back; otherwise pageReady reveals the info panel. The map
 * appears only when exactly two coordinates were extracted, and centring runs both from the map's
 * load callback and from an effect keyed on the ready flag and the coordinate list. Overlays are
 * placed before every recentre and cleared when the page leaves composition.
 */
package cn.valrorio.book.pages.book.attendance.route.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.components.TiandiMap
import cn.valrorio.common.components.TiandiMapOverOption
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getConfigService
import cn.valrorio.core.utils.Logger
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * These accessors only unwrap or assign `.value`. When called during composition, the read still
 * subscribes the caller to recomposition, just as a direct `.value` read would.
 */
private fun stateRecord(record: MutableState<RouteDetailsRecord>): RouteDetailsRecord = record.value

private fun stateImgList(value: MutableState<List<String>>): List<String> = value.value

private fun stateLonlat(value: MutableState<List<Double>>): List<Double> = value.value

private fun stateMapReady(value: MutableState<Boolean>): Boolean = value.value

private fun updateMapReady(value: MutableState<Boolean>, ready: Boolean) {
    value.value = ready
}

private fun stateMapKey(state: MutableState<String>): String = state.value

private fun statePageReady(pageReady: MutableState<Boolean>): Boolean = pageReady.value

private fun updatePageReady(pageReady: MutableState<Boolean>, ready: Boolean) {
    pageReady.value = ready
}

/**
 * Like the four entry points that follow it, this forwards every argument unchanged to
 * BookAttendanceRouteDetailsDetailsPage. Any of them can be registered as a route without
 * behaviour differing.
 */
@Composable
fun Details(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (name: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceRouteDetailsDetailsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun DetailsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (name: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceRouteDetailsDetailsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun RouteDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (name: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceRouteDetailsDetailsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun AttendanceRouteDetailsDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (name: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceRouteDetailsDetailsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookAttendanceRouteDetailsDetailsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (name: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceRouteDetailsDetailsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Record data comes from `params`, either nested under the "param" key or at the top level. onBack
 * is invoked automatically when the data is unusable.
 */
@Composable
fun BookAttendanceRouteDetailsDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (name: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("AttendanceRouteDetails") }
    // rememberUpdatedState lets the params effect and the NavBar call the newest onBack, even
    // though the effect restarts only when params changes.
    val latestOnBack = rememberUpdatedState(onBack)

    // One controller survives recompositions and is shared by TiandiMap, centerMap and the dispose
    // cleanup, so all of them act on the same map instance.
    val mapController = remember { TiandiMapController() }

    val record = remember { mutableStateOf(RouteDetailsRecord()) }
    val imgList = remember { mutableStateOf<List<String>>(emptyList()) }
    val lonlat = remember { mutableStateOf<List<Double>>(emptyList()) }
    val mapReady = remember { mutableStateOf(false) }
    // This initial key is read before params are parsed. It is read again after every successful
    // parse, so a config change picked up later still reaches the map.
    val mapKey = remember { mutableStateOf(getConfigService().getConfig().tiandituKey.trim()) }
    val pageReady = remember { mutableStateOf(false) }

    // The effect restarts whenever params is a different (unequal) map. pageReady is cleared first
    // so the panel hides during a reparse. On rejected input it stays false while onBack runs.
    LaunchedEffect(params) {
        updatePageReady(pageReady, false)
        if (parseAndApplyParams(params, logger, latestOnBack, record, imgList, lonlat, mapKey)) {
            updatePageReady(pageReady, true)
        }
    }

    // This handles coordinates that arrive or change after the map has already loaded, which
    // onLoaded alone would not catch. The size check mirrors the guard inside centerMap.
    LaunchedEffect(stateMapReady(mapReady), stateLonlat(lonlat)) {
        if (stateMapReady(mapReady) && stateLonlat(lonlat).size == 2) {
            centerMap(mapController, lonlat)
        }
    }

    // Keyed on Unit, so the effect runs once. Its only job is clearing the controller's overlays
    // when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose { mapController.setOvers(emptyList()) }
    }

    // A Box is used so the white 30dp strip below can be drawn over the bottom edge of the column.
    // Later children of a Box draw on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // onBackClick receives the lambda held at this composition; the next recomposition
            // passes whatever onBack is newest by then.
            NavBar(
                title = "打卡详情",
                onBackClick = latestOnBack.value,
            )

            // The panel stays hidden until parseAndApplyParams has returned true for the current
            // params.
            if (statePageReady(pageReady)) {
                RouteDetailsInfoPanel(
                    record = stateRecord(record),
                    imgList = stateImgList(imgList),
                    onPreview = { img -> onPreview(imgList, img) },
                )
            }

            // Exactly two values, [longitude, latitude], are required. Otherwise the weighted
            // Spacer takes the same remaining height, so the layout still fills the screen.
            if (stateLonlat(lonlat).size == 2) {
                TiandiMap(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    controller = mapController,
                    mapKey = stateMapKey(mapKey),
                    lonlat = stateLonlat(lonlat),
                    showLocationIcon = true,
                    onLocation = { centerMap(mapController, lonlat) },
                    onLoaded = {
                        updateMapReady(mapReady, true)
                        centerMap(mapController, lonlat)
                    },
                )
            } else {
                Spacer(modifier = Modifier.fillMaxWidth().weight(1f))
            }
        }

        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(30.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
        )
    }
}

/**
 * 把 TiandiMap 需要的 overs 设置到控制器
 */
private fun setOvers(controller: TiandiMapController, lonlat: MutableState<List<Double>>) {
    // `lon` holds both values: index 0 is longitude and index 1 is latitude.
    val lon = stateLonlat(lonlat)
    if (lon.size != 2) return
    // Both overlays are same-coloured circles at the same point. They differ only in the 0.5/1.0
    // arguments and the 50.0/10.0 argument.
    controller.setOvers(
        listOf(
            TiandiMapOverOption("circle", "#C40000", 0, 0.5, "#C40000", 0.5, "solid", 50.0, lon[0], lon[1]),
            TiandiMapOverOption("circle", "#C40000", 0, 1.0, "#C40000", 1.0, "solid", 10.0, lon[0], lon[1]),
        )
    )
}

/**
 * 把地图中心移动到打卡位置
 */
private fun centerMap(controller: TiandiMapController, lonlat: MutableState<List<Double>>) {
    val lon = stateLonlat(lonlat)
    if (lon.size != 2) return
    // Overlays are set before each recentre, so the location button and the load callback both
    // redraw the marker circles.
    setOvers(controller, lonlat)
    controller.setCenter(lon[0], lon[1], null)
}

/**
 * 解析参数并初始化详情状态
 */
private fun parseAndApplyParams(
    params: Map<String, Any?>,
    logger: Logger,
    onBack: State<() -> Unit>,
    record: MutableState<RouteDetailsRecord>,
    imgList: MutableState<List<String>>,
    lonlat: MutableState<List<Double>>,
    mapKey: MutableState<String>,
): Boolean {
    // If "param" holds a Map, a JSONObject or a JSON object string, that becomes the payload;
    // otherwise params itself is used. For example, {"param":"{\"id\":5}"} yields {"id":5}.
    val payload = params["param"].asMap() ?: params
    val parsedRecord = payload.toRouteDetailsRecord(logger)

    // A record is rejected only when all three are missing: id ≤ 0, a blank time and a blank
    // address. For example, id 0 with an empty time but address "x" is accepted.
    if (parsedRecord.id <= 0L &&
        parsedRecord.time.trim().isEmpty() &&
        parsedRecord.location.address.trim().isEmpty()
    ) {
        Uni.showToast("参数错误")
        onBack.value.invoke()
        // Returning false leaves pageReady false and the state holders untouched.
        return false
    }

    record.value = parsedRecord
    imgList.value = parsedRecord.img.splitImages()
    // Assigning lonlat is what makes the map composable appear and retriggers the centring effect.
    lonlat.value = parsedRecord.location.extractLonlat()
    mapKey.value = getConfigService().getConfig().tiandituKey.trim()
    return true
}

/**
 * Finds the tapped URL's position in the full list, falling back to 0 when it is absent. For [a,
 * b, c] a tap on b opens the preview at index 1. An empty list opens nothing.
 */
private fun onPreview(imgList: MutableState<List<String>>, url: String) {
    val list = stateImgList(imgList)
    val index = list.indexOf(url).takeIf { it >= 0 } ?: 0
    if (list.isNotEmpty()) {
        Uni.previewImage(urls = list, current = index)
    }
}

/**
 * Renders three rows: check-in time, photo thumbnails, and remarks.
 */
@Composable
private fun RouteDetailsInfoPanel(
    record: RouteDetailsRecord,
    imgList: List<String>,
    onPreview: (url: String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(top = 10.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RouteDetailsTextRow(label = "打卡时间：", content = record.time)

        RouteDetailsImageRow(
            imgList = imgList,
            onPreview = onPreview,
            modifier = Modifier.padding(top = 10.dp)
        )

        // Whitespace-only remarks become the same placeholder used for an empty photo list.
        val remarks = record.remarks.trim().ifBlank { "无" }
        RouteDetailsRemarksRow(
            remarks = remarks,
            modifier = Modifier.padding(top = 10.dp)
        )
    }
}

/**
 * A grey label sits on the left and the content takes all remaining width via weight(1f).
 */
@Composable
private fun RouteDetailsTextRow(
    label: String,
    content: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(start = 10.dp, end = 7.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp
        )

        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 7.5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = content,
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}

/**
 * The row has a fixed 55dp height. It shows a placeholder text when there are no images, and
 * otherwise a horizontally scrollable strip of 55dp thumbnails.
 */
@Composable
private fun RouteDetailsImageRow(
    imgList: List<String>,
    onPreview: (url: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(start = 10.dp, end = 7.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "上传照片：",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp
        )

        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 7.5.dp)
                .height(55.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (imgList.isEmpty()) {
                Text(
                    text = "无",
                    color = colorResource(id = R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            } else {
                val scrollState = rememberScrollState()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(scrollState),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    for (img in imgList) {
                        // The thumbnail loads the suffixed URL, but a tap passes the original URL,
                        // so onPreview's indexOf lookup matches an entry in imgList.
                        ImageThumb(
                            src = img.thumbUrl(),
                            imageWidth = 55.dp,
                            imageHeight = 55.dp,
                            objectFit = ContentScale.Fit,
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .size(55.dp)
                                .clickable(onClick = { onPreview(img) })
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RouteDetailsRemarksRow(
    remarks: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(start = 10.dp, end = 7.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "备注说明：",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
        val scrollState = rememberScrollState()
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(start = 7.5.dp)
                .height(75.dp)
                .verticalScroll(scrollState),
            contentAlignment = Alignment.TopEnd
        ) {
            Text(
                text = remarks,
                color = colorResource(id = R.color.color_333333),
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}

/**
 * The receiver may be a raw payload map, and its values may themselves be JSON strings. Missing or
 * unconvertible fields fall back to 0 or "" through the as* helpers.
 */
private fun Map<String, Any?>.toRouteDetailsRecord(logger: Logger): RouteDetailsRecord {
    val source = parseStorageMap(this, logger)
    return RouteDetailsRecord(
        id = source["id"].asLong(),
        location = source["location"].toRouteDetailsLocation(logger),
        status = source["status"].asString(),
        time = source["time"].asString(),
        img = source["img"].asString(),
        remarks = source["remarks"].asString(),
    )
}

/**
 * `location` may arrive as a JSON string, a Map or a JSONObject. A missing or unparsable
 * `tianditu` entry becomes an empty map, which makes extractLonlat fall through to the top-level
 * fields.
 */
private fun Any?.toRouteDetailsLocation(logger: Logger): RouteDetailsLocation {
    val source = parseStorageMap(this, logger)
    val tiandituMap = source["tianditu"].asMap() ?: emptyMap()
    return RouteDetailsLocation(
        address = source["address"].asString(),
        title = source["title"].asString(),
        tianditu = tiandituMap,
        longitude = source["longitude"].asDouble(),
        latitude = source["latitude"].asDouble(),
        lng = source["lng"].asDouble(),
        lat = source["lat"].asDouble(),
    )
}

/**
 * 兼容 String / Map / JSONObject 的记录解析
 */
private fun parseStorageMap(value: Any?, logger: Logger): Map<String, Any?> {
    // Only the String branch logs parse failures. Other non-map inputs, including null, quietly
    // become an empty map.
    return when (value) {
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) emptyMap() else runCatching {
                JSONObject(text).toMapValue()
            }.onFailure {
                logger.error("[AttendanceRouteDetails] parse storage value error", it.message ?: "")
            }.getOrDefault(emptyMap())
        }
        else -> value.asMap() ?: emptyMap()
    }
}

private fun String.splitImages(): List<String> {
    // Empty and blank segments are dropped. "a.jpg, ,b.jpg" gives [a.jpg, b.jpg], and "" gives an
    // empty list.
    return split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}

/**
 * 兼容 tianditu / 顶层 longitude/latitude 坐标格式
 */
private fun RouteDetailsLocation.extractLonlat(): List<Double> {
    // Inside the tianditu map, "longitude"/"latitude" take priority and "lng"/"lat" are used only
    // when the primary key is missing or not numeric.
    val tiandituLongitude = tianditu.readCoordinateValue("longitude", "lng")
    val tiandituLatitude = tianditu.readCoordinateValue("latitude", "lat")
    if (isValidLonLat(tiandituLongitude, tiandituLatitude)) {
        return listOf(tiandituLongitude, tiandituLatitude)
    }

    // A top-level value is replaced by its short-key fallback only when it is exactly 0.0. With
    // longitude 0 and lng 116.4, the result uses 116.4.
    val lng = if (longitude == 0.0) this.lng else longitude
    val lat = if (latitude == 0.0) this.lat else latitude
    // If both fallbacks are also absent they are 0.0, so a pair of 0.0 is treated as no
    // coordinates at all and the map is hidden.
    if ((lng != 0.0 || lat != 0.0) && isValidLonLat(lng, lat)) {
        return listOf(lng, lat)
    }

    // Reached when no coordinates are present or a value is NaN or out of range; an empty list
    // hides the map and shows a spacer in its place.
    return emptyList()
}

/**
 * NaN serves as the "absent" marker, so a real 0.0 is kept as a coordinate here, unlike the
 * top-level path. A Boolean value still converts to 1.0 or 0.0.
 */
private fun Map<String, Any?>.readCoordinateValue(primary: String, fallback: String): Double {
    val primaryValue = get(primary).asDouble(Double.NaN)
    if (!primaryValue.isNaN()) return primaryValue
    return get(fallback).asDouble(Double.NaN)
}

private fun isValidLonLat(longitude: Double, latitude: Double): Boolean {
    // The bounds are inclusive: (180, 90) passes, while (181, 30) or any NaN fails.
    return !longitude.isNaN() && !latitude.isNaN() && abs(longitude) <= 180.0 && abs(latitude) <= 90.0
}

/**
 * A blank input stays empty instead of becoming a bare query suffix. Otherwise the trimmed URL
 * gets a fixed query string appended.
 */
private fun String.thumbUrl(): String {
    val v = trim()
    if (v.isEmpty()) return ""
    return "$v?x-oss-process=style/suoluetu"
}

/**
 * Maps are copied into a LinkedHashMap with keys stringified; a null key becomes "null". Values
 * are converted recursively. A string that is not a JSON object yields null, with nothing logged.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> {
            val target = LinkedHashMap<String, Any?>()
            for ((k, v) in this) {
                target[k.toString()] = normalizeJsonValue(v)
            }
            target
        }
        is JSONObject -> toMapValue()
        is String -> trim().takeIf { it.isNotEmpty() }?.let { raw ->
            runCatching {
                JSONObject(raw).toMapValue()
            }.getOrNull()
        }
        else -> null
    }
}

/**
 * Each value goes through normalizeJsonValue, so nested objects and arrays become plain Maps and
 * Lists all the way down.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val output = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        output[key] = normalizeJsonValue(opt(key))
    }
    return output
}

private fun JSONArray.toListValue(): List<Any?> {
    val output = ArrayList<Any?>()
    for (index in 0 until length()) {
        output.add(normalizeJsonValue(opt(index)))
    }
    return output
}

/**
 * JSONObject.NULL is mapped to Kotlin null, so the as* helpers apply their fallbacks instead of
 * seeing a sentinel object.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Numbers and booleans are stringified, so 12 becomes "12" and true becomes "true". Maps, lists
 * and null give the fallback.
 */
private fun Any?.asString(fallback: String = ""): String {
    return when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> fallback
    }
}

/**
 * Numbers are truncated, so 3.9 becomes 3. The string "3.9" fails toLongOrNull and yields the
 * fallback 0.
 */
private fun Any?.asLong(fallback: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: fallback
        is Boolean -> if (this) 1L else 0L
        else -> fallback
    }
}

/**
 * Numeric strings such as "116.4" parse. A blank or non-numeric string yields the fallback, which
 * readCoordinateValue sets to NaN.
 */
private fun Any?.asDouble(fallback: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: fallback
        is Boolean -> if (this) 1.0 else 0.0
        else -> fallback
    }
}
