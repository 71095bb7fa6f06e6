package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.SelectSingleOptionInputItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.TiandiMap
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getConfigService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import androidx.compose.runtime.State
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.TiandiMapConfig
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.LocationInfo
import org.json.JSONArray
import org.json.JSONObject

private const val API_GET_COORDINATE = "other/get/coordinate"

/**
 * Server path for updating a group's attendance setting; submitSetting posts the full setting map,
 * including the group's addressList, to this same path.
 */
private const val API_SETTING_UPDATE = "attendance/group/setting/upt"

/**
 * Radius in metres for a new location when no positive radius is already held in the page state.
 */
private const val DEFAULT_AROUND = 200

/**
 * Five degrees, the same bound that shouldFallbackToCurrentCoord compares latitude and longitude
 * differences against.
 */
private const val TIANDITU_MAX_DIFF_DEGREE = 5.0

/**
 * Thirty, matching the dp height of the white strip laid over the bottom of the map.
 */
private const val MAP_BOTTOM_MASK_HEIGHT = 30

/**
 * Picker options from 100 m to 3000 m; each label is the number followed by the metre suffix, and
 * each option carries the plain Int as its value, which onAroundConfirm reads back through asInt.
 */
private val aroundOptions = listOf(
    100,
    200,
    300,
    400,
    500,
    600,
    700,
    800,
    900,
    1000,
    1500,
    2000,
    2500,
    3000
).map { SelectSingleOptionInputItem("${it}米内", it) }

/**
 * Each of the four public entry points here forwards its arguments unchanged to
 * BookAttendanceLocationTiandituTiandituPage, so they all render the same page.
 */
@Composable
fun Tianditu(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationTiandituTiandituPage(params, modifier, onBack, onNavigate)
}

@Composable
fun TiandituPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationTiandituTiandituPage(params, modifier, onBack, onNavigate)
}

@Composable
fun AttendanceLocationTiandituTiandituPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationTiandituTiandituPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceLocationTiandituTiandituPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationTiandituTiandituPage(params, modifier, onBack, onNavigate)
}

@Composable
fun BookAttendanceLocationTiandituTiandituPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }, // (route, params)
) {
    // Wrapped in updated state so that callbacks launched earlier, such as the post-save delay in
    // submitSetting, invoke whatever onBack the caller passed most recently.
    val latestOnBack = rememberUpdatedState(onBack)
    // One logger per composition, shared by every network helper this page calls.
    val logger = remember { Logger("AttendanceTianditu") }
    // Scope tied to this composition; map centering, POI lookups and saves launched in it are
    // cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()

    // Select 弹窗控制器
    val controller = remember { SelectSingleController() }

    // 地图控制器
    val mapController = remember { TiandiMapController() }

    // Zero means unresolved; the params effect leaves the page before storing a non-positive id.
    val groupId = remember { mutableStateOf(0L) }
    // Holds the route's setting map with groupId written at both levels; settingWithAddressList
    // later copies it and swaps in a new addressList.
    val settingRecord = remember { mutableStateOf(emptyMap<String, Any?>()) }
    // Address list as loaded from the route; it is replaced only after a successful submit.
    val addressList = remember { mutableStateOf(emptyList<TiandituAttendanceAddressItem>()) }

    // 页面类型（添加/修改）及修改项下标
    val type = remember { mutableStateOf("添加") }
    // Index into addressList of the item being modified, or -1 in add mode.
    val typeIndex = remember { mutableStateOf(-1) }
    // 页面 NavBar 标题：根据 type 切换
    val navTitle = remember { mutableStateOf("打卡地点") }

    // Carries the radius being edited; in modify mode it also holds the original location map of
    // the chosen item.
    val attendancePos = remember {
        mutableStateOf(
            TiandituAttendanceAddressItem(
                around = DEFAULT_AROUND,
            )
        )
    }

    // Current location shown and saved; drags, POI results and coordinate lookups all write here,
    // and saveLocation reads its address.
    val myLocation = remember { mutableStateOf(TiandituMapLocationInfo()) }

    // 地图中心点 [经度, 纬度]
    val lonlat = remember { mutableStateOf(emptyList<Double>()) }
    // 天地图 Key：异步刷新后再用于创建地图
    val tiandituKey = remember { mutableStateOf("") }

    // 表单初始化完成标记（params 变化时重置）
    val formInitialized = remember(params) { mutableStateOf(false) }

    // 进入页面：先使用本地配置，再异步刷新系统配置
    LaunchedEffect(Unit) {
        // Reads the locally stored key first so the map can be created with it before the refresh
        // completes.
        tiandituKey.value = getConfigService().getConfig().tiandituKey.trim()
        try {
            // The config refresh runs on the IO dispatcher; a failure is only logged, and the key
            // is then read again from whatever config is present.
            withContext(Dispatchers.IO) {
                refreshOnPageShow()
            }
        } catch (e: Exception) {
            logger.warn("[AttendanceTianditu] refresh systemConfig error", e.message ?: "")
        }
        // Re-read after the refresh so any updated key reaches TiandiMap through this state.
        tiandituKey.value = getConfigService().getConfig().tiandituKey.trim()
        if (tiandituKey.value.isBlank()) {
            logger.error("[AttendanceTianditu] tianditu key unavailable")
            Uni.showToast("地图配置加载失败，请稍后重试")
        }
    }

    // 解析参数：groupId 依次取 params、setting、setting.group
    LaunchedEffect(params) {
        // The setting may arrive as a map, a JSONObject or a JSON string, optionally wrapped under
        // "data"; anything unreadable becomes an empty map.
        val setting = asMap(unwrapData(params["setting"])) ?: emptyMap()
        val group = asMap(setting["group"]) ?: emptyMap()
        // A zero or negative id at one level falls through to the next; firstLong returns 0 when
        // none of the three is present or parseable.
        val resolvedGroupId = firstLong(params, "groupId").takeIf { it > 0L }
            ?: firstLong(setting, "groupId").takeIf { it > 0L }
            ?: firstLong(group, "groupId")
        // Without a positive group id nothing can be saved, so the page shows a toast and leaves
        // at once.
        if (resolvedGroupId <= 0L) {
            Uni.showToast("参数错误")
            latestOnBack.value.invoke()
            return@LaunchedEffect
        }
        groupId.value = resolvedGroupId
        // Stores a copy with groupId written at both the top level and inside group, and with an
        // empty addressList added if the group lacked one.
        settingRecord.value = syncRouteSettingWithGroupId(setting, resolvedGroupId)
        addressList.value = parseAddressList(group["addressList"])
        type.value = firstString(params, "type").ifBlank { "添加" }
        // Index may arrive as a number or a numeric string; anything else becomes -1.
        typeIndex.value = asInt(params["index"], -1)

        // Only the literal mode "修改" enters this branch; for example, index 1 with a two-item list
        // loads the second item, while index 2 leaves the branch and falls through to add mode.
        if (isModifyMode(type)) {
            val size = addressList.value.size
            val index = typeIndex.value
            if (index >= 0 && index < size) {
                navTitle.value = "修改打卡地点"
                // Keeps the stored item, including its radius and raw location map, so that saving
                // without dragging writes the same location back.
                attendancePos.value = addressList.value[typeIndex.value]
                // The item's location is a plain map, so this uses the map-based converter, which
                // also understands nested ad_info and location objects.
                val info = attendancePos.value.location.toTiandituMapLocationInfo()
                // Normalises the stored tianditu map against the item's own coordinates before it
                // is used for display and for the next save.
                val tianditu = ensureTianditu(info.tianditu, info.latitude, info.longitude)
                myLocation.value = info.copy(tianditu = tianditu)
                // Gives [longitude, latitude] for the map, or an empty list when neither source is
                // valid, in which case the map is not shown.
                lonlat.value = tianditu.resolveMapLonlat(info.longitude, info.latitude)
                centerMap(scope, lonlat, mapController)
                formInitialized.value = true
                return@LaunchedEffect
            }
        }

        // 非修改模式或下标无效时按添加处理
        type.value = "添加"
        typeIndex.value = -1
        navTitle.value = "添加打卡地点"
        // attendancePos survives params changes, so a positive radius already chosen on this page
        // is kept for the new item.
        val around = attendancePos.value.around.takeIf { it > 0 } ?: DEFAULT_AROUND
        attendancePos.value = TiandituAttendanceAddressItem(around = around)
        // In add mode the starting point comes from fetchCurrentLocation instead of the address
        // list.
        fetchCurrentLocation(logger, myLocation, lonlat, scope, mapController)
        formInitialized.value = true
    }

    // Page layout: navigation bar, radius bar, then the map filling the remaining height.
    Column(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both the save button and the unsaved-changes save path call saveLocation with the same
        // state holders, so they behave identically.
        NavBar(
            title = navTitle.value,
            onBackClick = latestOnBack.value,
            confirmUnsavedChanges = rememberHasUnsavedChanges(
                attendancePos.value,
                formInitialized.value,
                params,
            ),
            rightButton = {
                BasicText(
                    text = "保存",
                    modifier = Modifier.clickable {
                        // Save is a no-op while the location has no address; otherwise it asks for
                        // confirmation before posting.
                        saveLocation(
                            myLocation, attendancePos, addressList, type, typeIndex,
                            scope, logger, groupId, settingRecord, latestOnBack,
                        )
                    },
                )
            },
            onSaveUnsavedChanges = {
                saveLocation(
                    myLocation, attendancePos, addressList, type, typeIndex,
                    scope, logger, groupId, settingRecord, latestOnBack,
                )
            },
        )
        // Shows the current radius; tapping it opens the radius picker through the shared
        // SelectSingle controller.
        TiandituAroundBar(
            around = attendancePos.value.around,
            onClick = { openAroundPicker(controller, attendancePos) },
        )

        // Bottom-aligned so that the white strip drawn after the map sits on top of the map's
        // lower edge.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.BottomStart,
        ) {
            // The map is created only once a valid centre exists, so TiandiMap never receives an
            // empty lonlat.
            if (lonlat.value.isNotEmpty()) {
                // When the map has loaded it is re-centred on the stored point, and each drag end
                // reports (lng, lat), which onMapLocationChange receives in reverse order as (lat,
                // lng).
                TiandiMap(
                    controller = mapController,
                    mapKey = tiandituKey.value,
                    lonlat = lonlat.value,
                    showCenterIcon = true,
                    showLocationIcon = true,
                    modifier = Modifier.fillMaxSize(),
                    onLoaded = { centerMap(scope, lonlat, mapController) },
                    onEndDrag = { lng, lat -> onMapLocationChange(scope, myLocation, logger, lat, lng) },
                )
            }

            // 底部占位条：高度 30dp，白色背景
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(R.color.color_FFFFFF)),
            )
        }
    }

    // Select
    SelectSingle(
        controller = controller,
        onConfirm = { r ->
            onAroundConfirm(attendancePos, r)
        },
    )
}

/**
 * No-op callbacks of the same shapes as onBack and onNavigate.
 */
private val emptyAction: () -> Unit = {}

private val emptyEventHandler: (String, Map<String, Any?>) -> Unit = { _, _ -> }

/**
 * Plain read and write accessors over the page's state holders; they add no logic, so reading
 * through them is the same as reading value directly.
 */
private fun getGroupId(state: MutableState<Long>): Long {
    return state.value
}

private fun setGroupId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getRouteSetting(state: MutableState<Map<String, Any?>>): Map<String, Any?> {
    return state.value
}

private fun getAddressList(state: MutableState<List<TiandituAttendanceAddressItem>>): List<TiandituAttendanceAddressItem> {
    return state.value
}

private fun getMode(state: MutableState<String>): String {
    return state.value
}

private fun getSelectedIndex(state: MutableState<Int>): Int {
    return state.value
}

private fun setSelectedIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getKeyword(state: MutableState<String>): String {
    return state.value
}

private fun getSelectedAddress(state: MutableState<TiandituAttendanceAddressItem>): TiandituAttendanceAddressItem {
    return state.value
}

private fun getLocationInfo(state: MutableState<TiandituMapLocationInfo>): TiandituMapLocationInfo {
    return state.value
}

private fun getCenter(state: MutableState<List<Double>>): List<Double> {
    return state.value
}

private fun getLocationName(state: MutableState<String>): String {
    return state.value
}

private fun getLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Compares the exact mode string; the add mode and any other value count as not modify.
 */
private fun isModifyMode(modeState: MutableState<String>): Boolean {
    return getMode(modeState) == "修改"
}

// Prefers the explicit group id, then the route setting's own id, then the id of its nested group.
private fun resolveGroupId(
    groupIdState: MutableState<Long>,
    routeSettingState: MutableState<Map<String, Any?>>
): Long {
    // An id already held in page state wins over anything in the route setting.
    if (getGroupId(groupIdState) > 0L) {
        return getGroupId(groupIdState)
    }
    val firstLong = firstLong(getRouteSetting(routeSettingState), "groupId")
    if (firstLong > 0L) {
        return firstLong
    }
    // If the setting has no group or no id at any level, this yields 0, which submitSetting
    // rejects.
    return firstLong(asMap(getRouteSetting(routeSettingState)["group"]) ?: emptyMap(), "groupId")
}

/**
 * Works on copies, so the caller's map and its nested group map are left untouched.
 */
private fun syncRouteSettingWithGroupId(routeSetting: Map<String, Any?>, groupId: Long): Map<String, Any?> {
    val setting = routeSetting.toMutableMap()
    val group = (asMap(setting["group"]) ?: emptyMap()).toMutableMap()
    // An existing addressList is kept as it is; only a missing key gets an empty list, so later
    // readers always find the key.
    if (!group.containsKey("addressList")) {
        group["addressList"] = emptyList<Any?>()
    }
    setting["groupId"] = groupId
    group["groupId"] = groupId
    setting["group"] = group
    return setting
}

/**
 * Builds the setting to submit: a copy of the stored setting whose group's addressList is replaced
 * by the serialised items, while other group fields are kept.
 */
private fun settingWithAddressList(
    routeSettingState: MutableState<Map<String, Any?>>,
    list: List<TiandituAttendanceAddressItem>
): Map<String, Any?> {
    val setting = getRouteSetting(routeSettingState).toMutableMap()
    val group = (asMap(setting["group"]) ?: emptyMap()).toMutableMap()
    // Each item becomes a map with location and around keys, matching what parseAddressList reads
    // back.
    group["addressList"] = list.map { it.toMap() }
    setting["group"] = group
    return setting
}

/**
 * Sends the new list as a sticky event, so a listener that registers later still gets it, then
 * fires a plain refresh event tagged with this page as its source.
 */
private fun emitAddressEvents(list: List<TiandituAttendanceAddressItem>) {
    EventUtil.fireSticky("address.upt", mapOf("addressList" to list.map { it.toMap() }))
    EventUtil.fire("refresh-location", mapOf("source" to "attendance_tianditu"))
}

// Centers the map on the stored point after a short delay.
private fun centerMap(
    scope: CoroutineScope,
    centerState: MutableState<List<Double>>,
    mapController: TiandiMapController
) {
    // The centre is read now, not after the delay, so a later change to the state does not alter
    // this call.
    val current = getCenter(centerState)
    // Fewer than two numbers means there is no centre yet, so nothing is launched.
    if (current.size < 2) {
        return
    }
    scope.launch {
        // Waits 300 ms before moving the map, which gives the map time to finish the pending load
        // or layout before setCenter runs.
        delay(300L)
        // The stored list is [longitude, latitude], so index 0 is passed as longitude.
        mapController.setCenter(current[0], current[1], null)
    }
}

/**
 * Moves the location state to a dragged point and keeps its tianditu map in line with it.
 */
private fun updateMapLocation(
    state: MutableState<TiandituMapLocationInfo>,
    longitude: Double,
    latitude: Double
) {
    // Normalises accuracy, type, altitude and speed from the old tianditu map; the coordinates it
    // picks are overwritten on the next lines.
    val tianditu = ensureTianditu(getLocationInfo(state).tianditu, latitude, longitude).toMutableMap()
    // Forcing both long and short keys means the saved record always carries the dragged point,
    // even when ensureTianditu kept the old coordinates because they were within five degrees.
    tianditu["latitude"] = latitude
    tianditu["lat"] = latitude
    tianditu["longitude"] = longitude
    tianditu["lng"] = longitude
    // Title, address, province and city remain the old values until fetchPois replaces them.
    state.value = getLocationInfo(state).copy(longitude = longitude, latitude = latitude, tianditu = tianditu)
}

/**
 * Looks up place details for the current point and replaces the location state with the server's
 * answer.
 */
private suspend fun fetchPois(logger: Logger, state: MutableState<TiandituMapLocationInfo>) {
    val location = getLocationInfo(state)
    // A zero in either coordinate is treated as having no position yet, so no request is sent.
    if (location.latitude == 0.0 || location.longitude == 0.0) {
        return
    }
    try {
        // Posts the point with the pois tag on the IO dispatcher; the state is updated back in the
        // caller's context.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "other/get/coordinate",
                mapOf(
                    "tag" to "pois",
                    "latitude" to location.latitude,
                    "longitude" to location.longitude,
                    "tianditu" to location.tianditu.toMap()
                )
            )
        }
        // Any code other than 200, read from "code" or else "status", leaves the state unchanged
        // without a message.
        if (responseCode(response) != 200) {
            return
        }
        // Accepts the payload directly or wrapped one level deeper under "data".
        val data = asMap(unwrapData(response["data"]))
        // Missing or zero coordinates in the reply fall back to the requested point; the tianditu
        // map is always reset to the one sent, so the reply cannot replace it.
        state.value = (data ?: emptyMap()).toTiandituMapLocationInfo(
                location.latitude,
                location.longitude,
                location.tianditu
            ).copy(tianditu = location.tianditu.toMap())
    } catch (e: Exception) {
        // Network or parse failures are only logged; the dragged coordinates stay in place.
        logger.error("[AttendanceTianditu] other/get/coordinate pois error", e.message ?: "")
    }
}

// Fetches the attendance coordinate from the server and applies the returned
// map location to the page state, then centers the map on it.
internal suspend fun fetchAttendanceCoordinate(
    logger: Logger,
    mapLocationInfo: MutableState<TiandituMapLocationInfo>,
    mapLonlat: MutableState<List<Double>>,
    scope: CoroutineScope,
    map: TiandiMapController,
    latitude: Double,
    longitude: Double,
    tianditu: Map<String, Any?>
) {
    // Loading is hidden right after the response arrives and again in the catch block, so the
    // indicator does not outlive a failed request.
    Uni.showLoading()
    try {
        // The coordinates sent in the tianditu map are made consistent with the latitude and
        // longitude arguments before the request.
        val mergedTianditu = ensureTianditu(tianditu, latitude, longitude)
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "other/get/coordinate",
                mapOf(
                    "tag" to "attendance",
                    "latitude" to latitude,
                    "longitude" to longitude,
                    "tianditu" to mergedTianditu
                )
            )
        }
        Uni.hideLoading()
        // A non-200 reply leaves both location and centre as they were.
        if (responseCode(response) != 200) {
            return
        }

        val serverPayload = asMap(
            unwrapData(response["data"])
        )
        // Empty or partial payloads are filled from the requested point and the merged tianditu
        // map, so a bare success still gives a usable location.
        val location = (serverPayload ?: emptyMap()).toTiandituMapLocationInfo(
            fallbackLatitude = latitude,
            fallbackLongitude = longitude,
            fallbackTianditu = mergedTianditu
        )
        // Normalised a second time against the server's coordinates; when the reply's tianditu map
        // holds a point more than five degrees away, those coordinates are replaced by the
        // reply's.
        val resolvedTianditu = ensureTianditu(
            source = location.tianditu,
            latitude = location.latitude,
            longitude = location.longitude
        )
        val resolvedLocation = location.copy(tianditu = resolvedTianditu)
        // Location is written before the centre, so the map moves to a point that matches the
        // state the save will read.
        mapLocationInfo.value = resolvedLocation
        // Falls back to the location's own coordinates when the tianditu map has none; an empty
        // result means centerMap does nothing.
        mapLonlat.value = resolvedTianditu.resolveMapLonlat(
            fallbackLongitude = resolvedLocation.longitude,
            fallbackLatitude = resolvedLocation.latitude
        )
        centerMap(
            scope = scope,
            centerState = mapLonlat,
            mapController = map
        )
    } catch (error: Exception) {
        Uni.hideLoading()
        logger.error("[AttendanceTianditu] other/get/coordinate attendance error", error.message ?: "")
    }
}

/**
 * Sends the full setting with a new address list and, only on success, makes that list the page's
 * state and leaves the page.
 */
private suspend fun submitSetting(
    logger: Logger,
    groupIdState: MutableState<Long>,
    settingState: MutableState<Map<String, Any?>>,
    addressListState: MutableState<List<TiandituAttendanceAddressItem>>,
    onClickState: State<() -> Unit>,
    nextAddressList: List<TiandituAttendanceAddressItem>,
    successText: String
) {
    // Uses the id in page state first, then the ids inside the stored setting.
    val groupId = resolveGroupId(groupIdState, settingState)
    val userId = userService.getUser().userId
    val bookId = bookManagerService.getBook().bookId
    // All three ids must be positive; the user and book come from their services at the moment of
    // saving.
    if (groupId <= 0 || userId <= 0 || bookId <= 0) {
        Uni.showToast(title = "参数错误，请稍后再试")
        return
    }
    // Built before the request so the same map is both posted and, on success, stored.
    val nextSetting = settingWithAddressList(settingState, nextAddressList)
    Uni.showLoading()
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/group/setting/upt",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "groupId" to groupId,
                    "setting" to nextSetting
                )
            )
        }
        Uni.hideLoading()
        // The failure toast shows the server's msg, message or errMsg when one is present,
        // otherwise a generic failure text.
        if (responseCode(res) != 200) {
            Uni.showToast(title = responseMsg(res, "操作失败"))
            return
        }

        // State changes only after a 200 reply, so a failed save leaves the page able to retry
        // with the same data.
        settingState.value = nextSetting
        // Each stored item gets its own copy of its location map, so later edits to the list
        // passed in do not reach page state.
        addressListState.value = nextAddressList.map { it.copy(location = it.location.toMap()) }
        emitAddressEvents(getAddressList(addressListState))
        Uni.showToast(title = if (successText.isBlank()) "操作成功" else successText)
        // Waits one second so the success toast can show before the page goes back.
        delay(1000)
        // Reads onBack from the updated state, so the latest callback is used even if the page
        // recomposed during the request.
        onClickState.value.invoke()
    } catch (e: Exception) {
        Uni.hideLoading()
        // Loading is hidden first; cancellation is then rethrown so the coroutine ends normally
        // instead of showing the network-error toast.
        if (e is CancellationException) throw e
        logger.error("[AttendanceTianditu] attendance/group/setting/upt error", e.message ?: "")
        Uni.showToast(title = "网络异常，请稍后再试")
    }
}

/**
 * Turns the current location and radius into a new address item and asks for confirmation before
 * submitting.
 */
private fun saveLocation(
    locationInfoState: MutableState<TiandituMapLocationInfo>,
    viewEventState: MutableState<TiandituAttendanceAddressItem>,
    addressListState: MutableState<List<TiandituAttendanceAddressItem>>,
    editFlagState: MutableState<String>,
    selectedIndexState: MutableState<Int>,
    coroutineScope: CoroutineScope,
    logger: Logger,
    groupIdState: MutableState<Long>,
    settingState: MutableState<Map<String, Any?>>,
    onClickState: State<() -> Unit>
) {
    val info = getLocationInfo(locationInfoState)
    // Without an address there is nothing to save, and the method returns silently.
    if (info.address.isBlank()) {
        return
    }
    val location = info.toRouteRecord()
    // A non-positive radius is replaced by 200 m.
    val around = getSelectedAddress(viewEventState).around.takeIf { it > 0 } ?: 200
    val nextPos = TiandituAttendanceAddressItem(location = location, around = around)
    // The list to submit is built now, at the click, from the address list held at that moment.
    val nextAddressList = buildAddressListForSave(
        getAddressList(addressListState),
        nextPos = nextPos,
        modifyMode = isModifyMode(editFlagState),
        index = getSelectedIndex(selectedIndexState)
    )
    // The prompt and the later success text both depend on the mode, so modify and add show
    // different wording.
    val modalContent = if (isModifyMode(editFlagState)) "确定修改此打卡地点吗" else "确定新增此打卡地点吗？"
    val successText = if (isModifyMode(editFlagState)) "修改成功" else "新增成功"

    // Cancelling the modal does nothing; confirming launches the submit in the page scope.
    Uni.showModal(
        title = "提示",
        content = modalContent,
        showCancel = true,
        confirmText = "确定",
        success = onResult@{ res ->
            if (!res.confirm) {
                return@onResult
            }
            coroutineScope.launch {
                submitSetting(
                    logger = logger,
                    groupIdState = groupIdState,
                    settingState = settingState,
                    addressListState = addressListState,
                    onClickState = onClickState,
                    nextAddressList = nextAddressList,
                    successText = successText
                )
            }
        }
    )
}

/**
 * Removes the item at the selected index after confirmation and submits the shorter list.
 */
private fun deleteLocation(
    editFlagState: MutableState<String>,
    addressListState: MutableState<List<TiandituAttendanceAddressItem>>,
    selectedIndexState: MutableState<Int>,
    coroutineScope: CoroutineScope,
    logger: Logger,
    groupIdState: MutableState<Long>,
    settingState: MutableState<Map<String, Any?>>,
    onClickState: State<() -> Unit>
) {
    // Deletion applies only to an existing item, so add mode and out-of-range indexes return
    // without a prompt.
    if (!isModifyMode(editFlagState)) {
        return
    }
    val list = getAddressList(addressListState)
    val index = getSelectedIndex(selectedIndexState)
    if (index < 0 || index >= list.size) {
        return
    }
    // For example, index 0 in a three-item list submits the last two items.
    val nextAddressList = list.filterIndexed { i, _ -> i != index }

    Uni.showModal(
        title = "提示",
        content = "确定删除此打卡地点吗？",
        showCancel = true,
        confirmText = "确定",
        success = onResult@{ res ->
            if (!res.confirm) {
                return@onResult
            }
            coroutineScope.launch {
                submitSetting(
                    logger = logger,
                    groupIdState = groupIdState,
                    settingState = settingState,
                    addressListState = addressListState,
                    onClickState = onClickState,
                    nextAddressList = nextAddressList,
                    successText = "操作成功"
                )
            }
        }
    )
}

/**
 * Opens the picker with the current radius preselected as a string, such as "200".
 */
private fun openAroundPicker(
    selectSingleState: SelectSingleController,
    viewEventState: MutableState<TiandituAttendanceAddressItem>
) {
    selectSingleState.open(
        SelectSingleOpenParams(
            value = getSelectedAddress(viewEventState).around.toString(),
            tip = "设置打卡距离",
            options = aroundOptions
        )
    )
}

private fun onAroundConfirm(
    viewEventState: MutableState<TiandituAttendanceAddressItem>,
    res: SelectSingleResult
) {
    // The option value is an Int, but strings and other numbers are accepted too; any value that
    // is not positive leaves the radius unchanged.
    val around = asInt(res.value)
    if (around > 0) {
        viewEventState.value = getSelectedAddress(viewEventState).copy(around = around)
    }
}

/**
 * Applies a drag end to the location state right away, then starts a POI lookup for the new point.
 */
private fun onMapLocationChange(
    scope: CoroutineScope,
    stateMapLocationInfo: MutableState<TiandituMapLocationInfo>,
    logger: Logger,
    lat: Double,
    lng: Double
) {
    updateMapLocation(stateMapLocationInfo, lng, lat)
    // The lookup runs in the page scope and reads whatever location state holds when it starts.
    scope.launch { fetchPois(logger, stateMapLocationInfo) }
}

/**
 * Save button, and optionally a delete button before it, both bold and scaled by the display
 * service's font size.
 */
@Composable
private fun TiandituRightButtons(
    showDelete: Boolean,
    onDelete: () -> Unit,
    onSave: () -> Unit
) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The delete label and its 10 dp gap appear only when showDelete is true.
        if (showDelete) {
            Text(
                modifier = Modifier.clickable(onClick = onDelete),
                text = "删除",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.size(10.dp))
        }
        Text(
            modifier = Modifier.clickable(onClick = onSave),
            text = "保存",
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A 50 dp white bar that is clickable across its full width and shows the label and the current
 * radius.
 */
@Composable
private fun TiandituAroundBar(around: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(
                50.dp
            )
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A 0.5 dp grey line along the top edge of the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(
                    0.5.dp
                )
                .background(colorResource(R.color.color_DCDCDC))
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1F),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Content takes 92% of the width and is centred by the parent row, which leaves equal
            // margins on each side.
            Row(
                modifier = Modifier.fillMaxWidth(0.92F),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "设置打卡距离",
                    color = colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(15F).sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "距离打卡地点半径${around}米内",
                        modifier = Modifier.padding(end = 7.5.dp),
                        color = colorResource(R.color.color_333333),
                        fontSize = getDisplayService().getFontSize(14F).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                        lineHeight = getDisplayService().getFontSize(18F).sp
                    )
                    Image(
                        painter = painterResource(R.drawable.arrow),
                        contentDescription = null,
                        modifier = Modifier.size(
                            width = 11.dp,
                            height = 7.dp
                        )
                    )
                }
            }
        }
    }
}

// Copies every item's location map, then replaces the item at index in modify mode or appends nextPos.
private fun buildAddressListForSave(
    list: List<TiandituAttendanceAddressItem>,
    nextPos: TiandituAttendanceAddressItem,
    modifyMode: Boolean,
    index: Int
): List<TiandituAttendanceAddressItem> {
    // Each kept item gets a copy of its location map, so the list submitted shares no location
    // maps with page state.
    return list.map { it.copy(location = it.location.toMap()) }.toMutableList().apply {
        // For example, modify mode with index 1 in a three-item list replaces the second item,
        // while index 3 appends a fourth item even in modify mode.
        if (modifyMode && index >= 0 && index < size) {
            this[index] = nextPos.copy(location = nextPos.location.toMap())
        } else {
            this.add(nextPos.copy(location = nextPos.location.toMap()))
        }
    }
}

/**
 * Serialises an item into the shape that parseAddressList accepts.
 */
private fun TiandituAttendanceAddressItem.toMap(): Map<String, Any> {
    return mapOf(
        "location" to location.toMap(),
        "around" to around
    )
}

/**
 * Writes coordinates under both long and short keys so readers that use either name find them.
 */
private fun TiandituMapLocationInfo.toRouteRecord(): Map<String, Any> {
    return mapOf(
        "title" to title,
        "address" to address,
        "longitude" to longitude,
        "latitude" to latitude,
        "lng" to longitude,
        "lat" to latitude,
        "province" to province,
        "city" to city,
        "tianditu" to tianditu.toMap()
    )
}

/**
 * Items may come as a list, a JSON array, or a JSON string holding either; items whose location is
 * not a map get an empty location, and a missing or non-positive radius becomes 200.
 */
private fun parseAddressList(data: Any?): List<TiandituAttendanceAddressItem> {
    return asMapList(data).map { item ->
        TiandituAttendanceAddressItem(
            asMap(item["location"]).orEmpty().toMap(),
            firstInt(item, "around").takeIf { it > 0 } ?: 200,
        )
    }
}

/**
 * Converts a service location, putting address in the title slot that the map-based converters
 * fill from title, as well as in the address slot.
 */
private fun LocationInfo.toTiandituMapLocationInfo(): TiandituMapLocationInfo {
    return TiandituMapLocationInfo(
        province,
        city,
        address,
        address,
        longitude,
        latitude,
        tianditu,
    )
}

/**
 * Reads a stored or server location map in one of two layouts, chosen by whether a non-empty
 * ad_info object is present.
 */
private fun Map<String, Any?>.toTiandituMapLocationInfo(): TiandituMapLocationInfo {
    // With ad_info, province and city come from ad_info and coordinates prefer the nested location
    // object.
    val adInfo = asMap(this["ad_info"])
    if (adInfo != null && adInfo.isNotEmpty()) {
        // For example, location {lng: 0} and top-level longitude 121.5 gives 121.5, because zero
        // counts as missing.
        val location = asMap(this["location"]).orEmpty()
        val tianditu = asMap(this["tianditu"]).orEmpty()
        return TiandituMapLocationInfo(
            firstString(adInfo, "province"),
            firstString(adInfo, "city"),
            firstString(this, "title"),
            firstString(this, "address"),
            firstNonZeroDouble(firstDouble(location, "lng", "longitude"), firstDouble(this, "longitude", "lng")),
            firstNonZeroDouble(firstDouble(location, "lat", "latitude"), firstDouble(this, "latitude", "lat")),
            tianditu,
        )
    }
    // Flat layout: every field is read from the top level, and a missing coordinate stays 0.0.
    return TiandituMapLocationInfo(
        firstString(this, "province"),
        firstString(this, "city"),
        firstString(this, "title"),
        firstString(this, "address"),
        firstDouble(this, "longitude", "lng"),
        firstDouble(this, "latitude", "lat"),
        asMap(this["tianditu"]).orEmpty(),
    )
}

/**
 * Like the flat reader, but zero or missing coordinates, a blank title and an empty tianditu map
 * are filled from the given fallbacks.
 */
private fun Map<String, Any?>.toTiandituMapLocationInfo(
    fallbackLatitude: Double,
    fallbackLongitude: Double,
    fallbackTianditu: Map<String, Any?>,
): TiandituMapLocationInfo {
    // Zero is treated as absent, so a reply with latitude 0 keeps the requested latitude.
    val latitude = firstNonZeroDouble(firstDouble(this, "latitude", "lat"), fallbackLatitude)
    val longitude = firstNonZeroDouble(firstDouble(this, "longitude", "lng"), fallbackLongitude)
    val title = firstString(this, "title")
    val address = firstString(this, "address")
    // A blank title is replaced by the address, so a reply with only an address still shows a
    // title.
    return TiandituMapLocationInfo(
        firstString(this, "province"),
        firstString(this, "city"),
        title.ifBlank { address },
        address,
        longitude,
        latitude,
        asMap(this["tianditu"]).orEmpty().ifEmpty { fallbackTianditu },
    )
}

/**
 * Returns a copy of source with coordinate, accuracy, type, altitude and speed keys all present,
 * choosing coordinates from source or from the given point.
 */
internal fun ensureTianditu(source: Map<String, Any?>, latitude: Double, longitude: Double): Map<String, Any?> {
    // Source coordinates are used when they are non-zero; an empty source therefore takes the
    // given point, which then cannot trigger a fallback.
    val currentLongitude = firstNonZeroDouble(firstDouble(source, "longitude", "lng"), longitude)
    val currentLatitude = firstNonZeroDouble(firstDouble(source, "latitude", "lat"), latitude)
    // For example, source lat 39.9/lng 116.4 against a given point of 31.2/121.5 differs by 8.7
    // degrees of latitude, so the given point is used; within five degrees on both axes the source
    // point is kept.
    val safeLongitude = if (shouldFallbackToCurrentCoord(currentLatitude, currentLongitude, latitude, longitude)) {
        longitude
    } else {
        currentLongitude
    }
    val safeLatitude = if (shouldFallbackToCurrentCoord(currentLatitude, currentLongitude, latitude, longitude)) {
        latitude
    } else {
        currentLatitude
    }
    // Keys not written here, if source has any, are carried over unchanged.
    return source.toMutableMap().apply {
        // If the chosen point is out of range or not finite, both coordinates are written as 0.0
        // while the other fields are filled in the same way as below.
        if (!isValidCoordinate(safeLatitude, safeLongitude)) {
            this["altitude"] = firstDouble(source, "altitude")
            this["latitude"] = 0.0
            this["lat"] = 0.0
            this["accuracy"] = firstDouble(source, "accuracy").takeIf { it > 0 } ?: 50.0
            this["type"] = firstString(source, "type").ifBlank { "wgs84" }
            this["speed"] = firstDouble(source, "speed")
            this["longitude"] = 0.0
            this["lng"] = 0.0
            return@apply
        }
        // Accuracy defaults to 50 when missing or not positive, type defaults to wgs84 when blank,
        // and altitude and speed default to 0.
        this["altitude"] = firstDouble(source, "altitude")
        this["latitude"] = safeLatitude
        this["lat"] = safeLatitude
        this["accuracy"] = firstDouble(source, "accuracy").takeIf { it > 0 } ?: 50.0
        this["type"] = firstString(source, "type").ifBlank { "wgs84" }
        this["speed"] = firstDouble(source, "speed")
        this["longitude"] = safeLongitude
        this["lng"] = safeLongitude
    }
}

/**
 * Returns [longitude, latitude], the order TiandiMap and centerMap expect, or an empty list when
 * no valid point exists.
 */
private fun Map<String, Any?>.resolveMapLonlat(
    fallbackLongitude: Double,
    fallbackLatitude: Double,
): List<Double> {
    // Zero in the map falls back to the given coordinate; for example, lat 0/lng 0 with fallback
    // 31.2/121.5 gives [121.5, 31.2].
    val longitude = firstNonZeroDouble(firstDouble(this, "longitude", "lng"), fallbackLongitude)
    val latitude = firstNonZeroDouble(firstDouble(this, "latitude", "lat"), fallbackLatitude)
    // If the merged point is invalid, the plain fallback pair is tried before giving up.
    return when {
        isValidCoordinate(latitude, longitude) -> listOf(longitude, latitude)
        isValidCoordinate(fallbackLatitude, fallbackLongitude) -> listOf(fallbackLongitude, fallbackLatitude)
        else -> emptyList()
    }
}

/**
 * Treats exactly 0.0 as missing; every coordinate read in this file passes through here.
 */
private fun firstNonZeroDouble(value: Double, fallback: Double): Double {
    return if (value != 0.0) value else fallback
}

// Falls back when the candidate is invalid, or when it is more than 5 degrees away from the current position.
private fun shouldFallbackToCurrentCoord(
    candidateLatitude: Double,
    candidateLongitude: Double,
    currentLatitude: Double,
    currentLongitude: Double,
): Boolean {
    // An invalid candidate is replaced only when there is a valid point to replace it with; when
    // both are invalid the candidate is kept.
    if (!isValidCoordinate(candidateLatitude, candidateLongitude)) {
        return isValidCoordinate(currentLatitude, currentLongitude)
    }
    // A valid candidate with no valid current point is kept.
    if (!isValidCoordinate(currentLatitude, currentLongitude)) {
        return false
    }
    // The bound is strict, so a difference of exactly 5.0 degrees keeps the candidate.
    return kotlin.math.abs(candidateLatitude - currentLatitude) > 5.0 ||
        kotlin.math.abs(candidateLongitude - currentLongitude) > 5.0
}

/**
 * Rejects NaN, infinities and out-of-range values; (0, 0) passes this check, and the callers
 * handle zeros separately.
 */
internal fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
    return latitude.isFinite() &&
        longitude.isFinite() &&
        kotlin.math.abs(latitude) <= 90.0 &&
        kotlin.math.abs(longitude) <= 180.0
}

/**
 * Reads "code" and falls back to "status"; for example, {"status": 200} gives 200, {"code": "200"}
 * gives 200, and neither key gives 0.
 */
private fun responseCode(payload: Map<String, Any?>): Int {
    return asInt(payload["code"], asInt(payload["status"]))
}

/**
 * The first non-blank value among msg, message and errMsg, otherwise the fallback text.
 */
private fun responseMsg(payload: Map<String, Any?>, fallback: String): String {
    return firstString(payload, "msg", "message", "errMsg").ifBlank { fallback }
}

/**
 * Unwraps one level of "data"; a value that is not a map, or a map without a non-null data entry,
 * is returned as given.
 */
private fun unwrapData(data: Any?): Any? {
    // A JSON string is parsed only to look for "data"; when the key is missing the original string
    // is returned, and the caller parses it again.
    val payload = asMap(data) ?: return data
    return payload["data"] ?: data
}

/**
 * Blank strings and values that are not strings, numbers or booleans are skipped; returns "" when
 * no key matches.
 */
private fun firstString(map: Map<String, Any?>, vararg keys: String): String {
    for (key in keys) {
        val value = asString(map[key])
        if (value.isNotBlank()) return value
    }
    return ""
}

/**
 * Long.MIN_VALUE marks a missing or unparseable value so that a stored 0 still counts as found;
 * the method returns 0 when every key fails.
 */
private fun firstLong(map: Map<String, Any?>, vararg keys: String): Long {
    for (key in keys) {
        val value = asLong(map[key], Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0
}

/**
 * Same scheme as firstLong, with Int.MIN_VALUE as the marker and 0 when nothing is found.
 */
private fun firstInt(map: Map<String, Any?>, vararg keys: String): Int {
    for (key in keys) {
        val value = asInt(map[key], Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

/**
 * NaN marks a missing or unparseable value; returns 0.0 when nothing is found, which
 * firstNonZeroDouble then treats as absent.
 */
private fun firstDouble(map: Map<String, Any?>, vararg keys: String): Double {
    for (key in keys) {
        val value = asDouble(map[key], Double.NaN)
        if (!value.isNaN()) return value
    }
    return 0.0
}

// Accepts a map, a JSONObject or a JSON object string; anything else yields null.
private fun asMap(value: Any?): Map<String, Any?>? {
    // Map keys are turned into strings and nested JSON values are normalised, so every map
    // returned has String keys and plain Kotlin values.
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to normalizeJsonValue(it.value) }
        is JSONObject -> value.toMapValue()
        is String -> value.trim().takeIf { it.isNotEmpty() }?.let {
            // A blank string or malformed JSON gives null instead of an exception.
            runCatching { JSONObject(it).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

// A string is read either as a JSON array or as an object holding the array under "list".
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    // Elements that do not convert to a map are dropped without error.
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> buildList {
            for (i in 0 until value.length()) {
                asMap(value.opt(i))?.let { add(it) }
            }
        }
        is String -> value.trim().takeIf { it.isNotEmpty() }?.let {
            runCatching {
                // A leading bracket selects array parsing; any other text must be an object with a
                // list entry, or the result is empty.
                if (it.startsWith("[")) {
                    asMapList(JSONArray(it))
                } else {
                    asMapList(JSONObject(it).toMapValue()["list"])
                }
            }.getOrDefault(emptyList())
        }.orEmpty()
        else -> emptyList()
    }
}

/**
 * Converts recursively, so nested objects and arrays become maps and lists.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    return keys().asSequence().associateWith { key -> normalizeJsonValue(opt(key)) }
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> normalizeJsonValue(opt(index)) }
}

/**
 * Turns JSON null into Kotlin null and recursively converts nested JSON objects and arrays; all
 * other values pass through.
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
 * Numbers and booleans are rendered with toString; maps, lists and other objects get the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    null -> defaultValue
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * Decimal numbers are truncated by toLong, so 3.9 gives 3; strings must parse as whole numbers, so
 * "3.9" gives the default; booleans become 1 or 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

/**
 * Same rules as asLong but for Int; a Long outside the Int range is narrowed by toInt.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

/**
 * Numeric strings such as "31.2" parse; other strings give the default; booleans become 1.0 or
 * 0.0.
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double = when (value) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull() ?: defaultValue
    is Boolean -> if (value) 1.0 else 0.0
    else -> defaultValue
}
