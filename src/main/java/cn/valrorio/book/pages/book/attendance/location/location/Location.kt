/*
 * Runs a Compose screen where the user adds or edits one check-in location of an attendance group
 * and sets its radius. A launch effect reads the route params and resolves the group id. It then
 * either preloads the entry being edited and searches by its title, or gets the device position
 * and lists nearby places. Rows from the search bar or the device position carry a checked flag
 * that the user moves by tapping. Saving turns the checked row into a location map, merges it into
 * the group's address list, asks for confirmation, posts the whole group setting, then updates
 * state, fires events and goes back. Page state lives in remembered MutableState holders that are
 * passed into top-level functions, so coroutines write straight back into the UI. Loose parsing
 * helpers at the end turn maps, JSONObject/JSONArray values and JSON strings into typed values
 * with fallbacks.
 */
package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.PickerItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.GetCurrentLocationOptions
import cn.valrorio.common.services.LocationService
import androidx.compose.runtime.State
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.LabelPickerOptions
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.services.LocationInfo
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

// ─── API 地址 ─────────────────────────────────────────────────────────────────

private const val API_GET_COORDINATE = "other/get/coordinate"

private const val API_SEARCH_LOCATION = "other/search/location"

private const val API_SETTING_UPDATE = "attendance/group/setting/upt"

// ─── 业务常量 ─────────────────────────────────────────────────────────────────

/** 周围检测范围选项（米） */
private val aroundOptions = listOf(100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1500, 2000, 2500, 3000)
    .map { PickerItem("${it}米内", it.toString()) }

/**
 * This wrapper and the three below it each forward their arguments unchanged to
 * BookAttendanceLocationLocationLocationPage, so they differ only in name and in declaring params
 * as Map<String, Any>.
 */
@Composable
fun Location(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (pagePath: String, map: Map<String, Any?>) -> Unit = { _, _ -> },
) = BookAttendanceLocationLocationLocationPage(params, modifier, onBack, onNavigate)

@Composable
fun LocationPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (pagePath: String, map: Map<String, Any?>) -> Unit = { _, _ -> },
) = BookAttendanceLocationLocationLocationPage(params, modifier, onBack, onNavigate)

@Composable
fun AttendanceLocationLocationLocationPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (pagePath: String, map: Map<String, Any?>) -> Unit = { _, _ -> },
) = BookAttendanceLocationLocationLocationPage(params, modifier, onBack, onNavigate)

@Composable
fun CashbookAttendanceLocationLocationLocationPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (pagePath: String, map: Map<String, Any?>) -> Unit = { _, _ -> },
) = BookAttendanceLocationLocationLocationPage(params, modifier, onBack, onNavigate)

@Suppress("UNUSED_PARAMETER")
@Composable
fun BookAttendanceLocationLocationLocationPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The logger is remembered so recompositions reuse one instance; it is handed to every fetch
    // and submit function for error logging.
    val logger = remember { Logger("AttendanceLocation") }
    val scope = rememberCoroutineScope()
    // Coroutines launched earlier, such as the delayed callback in submitSetting and the
    // parameter-error exit in the effect, read this state and so call the newest onBack rather
    // than the one captured at first composition.
    val latestOnBackState = rememberUpdatedState(onBack)
    val latestOnBack by latestOnBackState
    val labelPickerController = remember { LabelPickerController() }
    // A value of 0 means no group yet; resolveGroupId then falls back to the ids stored in the
    // route setting.
    val groupIdState = remember { mutableLongStateOf(0L) }
    var groupId by groupIdState
    val settingRecordState = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var settingRecord by settingRecordState
    val addressListState = remember { mutableStateOf<List<AttendanceAddressItem>>(emptyList()) }
    var addressList by addressListState
    // "添加" means add and "修改" means modify; isModifyMode compares against the latter exactly, so
    // any other text acts as add.
    val typeState = remember { mutableStateOf("添加") }
    var type by typeState
    // A value of -1 means no entry is being edited; the index only matters in modify mode and only
    // when it is inside addressList.indices.
    val typeIndexState = remember { mutableStateOf(-1) }
    var typeIndex by typeIndexState
    var navTitle by remember { mutableStateOf("添加打卡地点") }
    // A new entry starts with a 100 metre radius, the smallest value in aroundOptions.
    val attendancePosState = remember { mutableStateOf(AttendanceAddressItem(around = 100)) }
    var attendancePos by attendancePosState
    // A latitude or longitude of exactly 0.0 is treated as "no position yet" by
    // fetchCurrentLocation and searchOrLocate.
    val myLocationState = remember { mutableStateOf(MapLocationInfo()) }
    var myLocation by myLocationState
    val keywordState = remember { mutableStateOf("") }
    var keyword by keywordState
    val listState = remember { mutableStateOf<List<LocationListItem>>(emptyList()) }
    var list by listState
    // The flag is keyed on params, so a new params map resets it to false until the effect below
    // finishes filling the form; rememberHasUnsavedChanges receives it.
    var formInitialized by remember(params) { mutableStateOf(false) }

    // The effect restarts whenever params changes and runs in the composition's scope, so leaving
    // the page cancels any fetch it started.
    LaunchedEffect(params) {
        // The setting may arrive wrapped as {"data": {...}}, as a JSONObject or as a JSON string;
        // unwrapData plus asMap accept each of these, and anything else yields an empty map.
        val resolvedSettingRecord = asMap(unwrapData(params["setting"])).orEmpty()
        val resolvedGroup = asMap(resolvedSettingRecord["group"]).orEmpty()
        // The id is resolved in this order. If params has groupId "0", the takeIf rejects it and
        // the setting's own groupId (say 12) is used. If that is missing too, the id inside
        // setting.group is used, and 0 if none exists.
        val resolvedGroupId = firstLong(params, "groupId")
            .takeIf { it > 0L }
            ?: firstLong(resolvedSettingRecord, "groupId").takeIf { it > 0L }
            ?: firstLong(resolvedGroup, "groupId")
        // Without a usable group id the page shows a toast and goes back at once; formInitialized
        // stays false and no location is fetched.
        if (resolvedGroupId <= 0L) {
            Uni.showToast("参数错误")
            latestOnBack()
            return@LaunchedEffect
        }

        groupId = resolvedGroupId
        // Writing the resolved id into both the setting and its group keeps the id sent in the
        // request body consistent with the one stored inside the posted setting.
        settingRecord = syncRouteSettingWithGroupId(resolvedSettingRecord, resolvedGroupId)
        addressList = parseAddressList(resolvedGroup["addressList"])
        // A missing or blank type falls back to add mode.
        type = firstString(params, "type").ifBlank { "添加" }
        // The index may arrive as a number or a numeric string; any other value gives -1.
        typeIndex = asInt(params["index"], -1)
        // isModifyMode reads typeState directly, which already holds the value assigned two lines
        // above through the delegate.
        navTitle = if (isModifyMode(typeState)) "修改打卡地点" else "添加打卡地点"

        // Modify mode also needs an in-range index. For example, type "修改" with index 5 on a
        // three-entry list drops to the else branch and is forced back to add mode.
        if (isModifyMode(typeState) && typeIndex in addressList.indices) {
            attendancePos = addressList[typeIndex]
            // The stored location map is read through the flat-or-ad_info parser, so both saved
            // shapes restore title, address, province, city and coordinates.
            val info = attendancePos.location.toMapLocationInfo()
            myLocation = info
            keyword = info.title
            // The stored place is seeded as the only, checked row with distance 0.0. If the search
            // below fails or returns a non-200 code, this row stays selected and can be saved
            // unchanged.
            if (info.latitude != 0.0 && info.longitude != 0.0) {
                list = listOf(
                    LocationListItem(
                        info.title.ifBlank { info.address },
                        info.address.ifBlank { info.title },
                        info.longitude,
                        info.latitude,
                        0.0,
                        true,
                        attendancePos.location,
                    )
                )
            }
            // myLocation already holds the stored coordinates, so searchOrLocate searches around
            // them without asking for the device position; a title-less location skips the search.
            if (keyword.isNotBlank()) {
                searchOrLocate(logger, keywordState, myLocationState, listState)
            }
        } else {
            // Add mode is set explicitly so that saving appends to the list instead of replacing
            // an entry.
            type = "添加"
            typeIndex = -1
            // The radius survives a rerun caused by new params; a non-positive value is reset to
            // 100.
            attendancePos = AttendanceAddressItem(
                around = attendancePos.around.takeIf { it > 0 } ?: 100,
            )
            // On first run myLocation is empty, so the device position is requested first. On a
            // rerun, coordinates already set are reused for the nearby lookup.
            fetchCurrentLocation(logger, myLocationState, listState)
        }
        // The flag flips only after the awaited fetches return, so the form is fully filled before
        // it is marked initialised.
        formInitialized = true
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(id = R.color.color_F0F0F0)),
    ) {
        // The save button and the unsaved-changes save hook both call saveLocation with the same
        // state holders, which it reads at click time rather than at composition.
        NavBar(
            title = navTitle,
            onBackClick = latestOnBack,
            rightButton = {
                Text(
                    text = "保存",
                    modifier = Modifier.clickable { saveLocation(listState, myLocationState, attendancePosState, addressListState, typeState, typeIndexState, scope, logger, groupIdState, settingRecordState, latestOnBackState) },
                )
            },
            confirmUnsavedChanges = rememberHasUnsavedChanges(attendancePos, formInitialized, params),
            onSaveUnsavedChanges = { saveLocation(listState, myLocationState, attendancePosState, addressListState, typeState, typeIndexState, scope, logger, groupIdState, settingRecordState, latestOnBackState) },
        )

        // Content
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
        ) {
            // Each keystroke updates keyword; submitting launches searchOrLocate in the page
            // scope, and a blank keyword there becomes a reload of nearby places.
            SearchLocationBar(
                keyword,
                { keyword = it },
                { scope.launch { searchOrLocate(logger, keywordState, myLocationState, listState) } },
            )

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_F0F0F0)),
            ) {
                // The 100 dp bottom padding leaves room under the last rows for AroundBar, which
                // overlays the bottom of the same Box.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 100.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (list.isEmpty()) {
                        Text(
                            text = "暂无数据",
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            color = colorResource(id = R.color.color_8B8B8B),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 125.dp, bottom = 125.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Tapping a row rebuilds the list with only that row checked, so selection
                    // stays single.
                    list.forEachIndexed { index, item ->
                        LocationResultRow(item) {
                            list = list.mapIndexed { i, row -> row.copy(checked = i == index) }
                        }
                    }
                }

                // The bar is aligned to the bottom of the Box and drawn after the scrolling
                // column, so it sits on top of it.
                AroundBar(
                    attendancePos.around,
                    { openAroundPicker(labelPickerController, attendancePosState) },
                    Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }

    // The picker opened by openAroundPicker is drawn here through the shared controller.
    LabelPicker(labelPickerController)
}

/**
 * Both event names are fired by emitAddressEvents after a successful save.
 */
private const val ADDRESS_UPDATE_EVENT = "address.upt"
private const val REFRESH_LOCATION_EVENT = "refresh-location"
private fun noopUnit() = Unit
private fun ignoreEvent(key: String, payload: Map<String, Any>) = Unit

/**
 * These accessors let the top-level functions read and write the state holders the page passes in,
 * without Compose delegates.
 */
private fun groupIdValue(state: MutableLongState) = state.longValue
private fun routeSettingValue(state: MutableState<Map<String, Any?>>) = state.value
private fun addressListValue(state: MutableState<List<AttendanceAddressItem>>) = state.value
private fun modeValue(state: MutableState<String>) = state.value
private fun indexValue(state: MutableState<Int>) = state.value
private fun setIndexValue(state: MutableState<Int>, value: Int) { state.value = value }
private fun textValue(state: MutableState<String>) = state.value
private fun selectedAddressValue(state: MutableState<AttendanceAddressItem>) = state.value
private fun mapInfoValue(state: MutableState<MapLocationInfo>) = state.value
private fun secondaryTextValue(state: MutableState<String>) = state.value
private fun locationListValue(state: MutableState<List<LocationListItem>>) = state.value
private fun booleanValue(state: MutableState<Boolean>) = state.value
private fun setBooleanValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isModifyMode(state: MutableState<String>) = modeValue(state) == "修改"

/**
 * The function returns a copy of the route setting with groupId written at both levels, and with
 * group.addressList added as an empty list only when the key is absent. For example, {} with id 7
 * becomes {groupId: 7, group: {addressList: [], groupId: 7}}.
 */
private fun syncRouteSettingWithGroupId(route: Map<String, Any?>, groupId: Long): Map<String, Any?> {
    val nextRoute = route.toMutableMap()
    // A missing or unparseable group becomes an empty map, so the result always has a group map.
    val nextGroup = (asMap(nextRoute["group"]) ?: emptyMap()).toMutableMap()
    if (!nextGroup.containsKey("addressList")) {
        nextGroup["addressList"] = emptyList<Any>()
    }
    nextRoute["groupId"] = groupId
    nextGroup["groupId"] = groupId
    nextRoute["group"] = nextGroup
    return nextRoute
}

// Prefers the explicit group id, then the route setting's own, then the one inside its group.
private fun resolveGroupId(
    groupId: MutableLongState,
    routeSetting: MutableState<Map<String, Any?>>,
): Long {
    if (groupIdValue(groupId) > 0L) return groupIdValue(groupId)
    val routeGroupId = firstLong(routeSettingValue(routeSetting), "groupId")
    if (routeGroupId > 0L) return routeGroupId
    return firstLong(asMap(routeSettingValue(routeSetting)["group"]) ?: emptyMap(), "groupId")
}

/**
 * The saved list is sent as plain maps via toMap, followed by a refresh event tagged with this
 * page as its source.
 */
private fun emitAddressEvents(addressList: List<AttendanceAddressItem>) {
    EventUtil.fire(ADDRESS_UPDATE_EVENT, mapOf("addressList" to addressList.map { toMap(it) }))
    EventUtil.fire(REFRESH_LOCATION_EVENT, mapOf("source" to "attendance_location"))
}

/**
 * The nearest row is checked, because toLocationList sorts by distance; an empty list is returned
 * unchanged.
 */
private fun markDefaultChecked(pois: List<LocationListItem>): List<LocationListItem> =
    if (pois.isEmpty()) pois else pois.mapIndexed { index, item -> item.copy(checked = index == 0) }

private fun selectPosition(
    poiList: MutableState<List<LocationListItem>>,
    position: Int,
) {
    if (position !in 0 until locationListValue(poiList).size) return
    val nextList = locationListValue(poiList).mapIndexed { index, item ->
        item.copy(checked = index == position)
    }
    poiList.value = nextList
}

/**
 * The function posts the coordinates with the tianditu map and, on code 200, replaces both the
 * place info and the nearby list. Any other code leaves both states untouched.
 */
private suspend fun fetchCoordinatePois(
    logger: Logger,
    mapInfo: MutableState<MapLocationInfo>,
    poiList: MutableState<List<LocationListItem>>,
    latitude: Double,
    longitude: Double,
    tianditu: Map<String, Any?>,
    showLoading: Boolean,
) {
    // The loader is optional so callers can decide whether this request shows its own spinner.
    if (showLoading) Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "other/get/coordinate",
                mapOf(
                    "tag" to "attendance",
                    "latitude" to latitude,
                    "longitude" to longitude,
                    "tianditu" to tianditu,
                ),
            )
        }

        // The loader is hidden before the code check so a non-200 reply does not leave it on
        // screen.
        if (showLoading) Uni.hideLoading()
        if (responseCode(response) != 200) return

        // The payload may be nested under a second data key; a missing or non-map payload becomes
        // an empty map.
        val data = asMap(unwrapData(response["data"])) ?: emptyMap()
        // mapInfo is written first because the list distances below are measured from the
        // coordinates it now holds. When the reply has no coordinates, those are the request's
        // own.
        mapInfo.value = data.toMapLocationInfo(latitude, longitude, tianditu)
        poiList.value = markDefaultChecked(
                pois = toLocationList(
                    asMapList(data["pois"]),
                    mapInfoValue(mapInfo).latitude,
                    mapInfoValue(mapInfo).longitude,
                ),
            )
    } catch (error: Exception) {
        if (showLoading) Uni.hideLoading()
        logger.error("[AttendanceLocation] other/get/coordinate error", error.message.orEmpty())
    }
}

private suspend fun fetchCurrentLocation(
    logger: Logger,
    currentLocationState: MutableState<MapLocationInfo>,
    locationListState: MutableState<List<LocationListItem>>,
) {
    // 已有定位：直接使用当前定位查询周边
    val stateContinue = currentLocationState.value
    // Both coordinates must be non-zero for the stored position to be reused; otherwise the device
    // is asked for its position.
    if (stateContinue.latitude != 0.0 && stateContinue.longitude != 0.0) {
        val state = currentLocationState.value
        fetchCoordinatePois(
            logger = logger,
            mapInfo = currentLocationState,
            poiList = locationListState,
            latitude = state.latitude,
            longitude = state.longitude,
            tianditu = state.tianditu,
            showLoading = true,
        )
        return
    }

    // This loader covers only the device position request; fetchCoordinatePois then shows its own.
    Uni.showLoading()
    try {
        val loc = withContext(Dispatchers.IO) {
            LocationService.getInstance().getCurrentLocation(
                GetCurrentLocationOptions(true, "attendance"),
            )
        }
        Uni.hideLoading()
        // The device position is stored before the nearby lookup, so searchOrLocate has a base
        // point even if that lookup fails.
        currentLocationState.value = loc.toMapLocationInfo()
        fetchCoordinatePois(
            logger = logger,
            mapInfo = currentLocationState,
            poiList = locationListState,
            latitude = loc.latitude,
            longitude = loc.longitude,
            tianditu = loc.tianditu,
            showLoading = true,
        )
    } catch (e: Exception) {
        logger.error("[AttendanceLocation] getCurrentLocation error", e.message.orEmpty())
        Uni.hideLoading()
        // Cancellation is rethrown after the loader is hidden so the launching scope can finish
        // cancelling; other errors end with a failure toast.
        if (e is CancellationException) throw e
        Uni.showToast("定位失败")
    }
}

/** 搜索地点 */
internal suspend fun searchOrLocate(
    logger: Logger,
    searchTextState: MutableState<String>,
    currentLocationState: MutableState<MapLocationInfo>,
    locationListState: MutableState<List<LocationListItem>>,
) {
    // The keyword is trimmed, and the trimmed text is used both for the blank check and for
    // matching titles below.
    val text = searchTextState.value.trim()
    // An empty search reloads places near the current position instead.
    if (text.isBlank()) {
        fetchCurrentLocation(logger, currentLocationState, locationListState)
        return
    }

    // 搜索基准：仅用当前定位
    if (currentLocationState.value.latitude == 0.0 || currentLocationState.value.longitude == 0.0) {
        fetchCurrentLocation(logger, currentLocationState, locationListState)
    }
    if (currentLocationState.value.latitude == 0.0 || currentLocationState.value.longitude == 0.0) return
    // The province and city of the base point are prefixed to the keyword, so province "P", city
    // "C" and text "K" send "PCK".
    val searchKeywordZh = buildSearchKeyword(text, currentLocationState.value)

    Uni.showLoading()
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "other/search/location",
                mapOf(
                    "keyword" to searchKeywordZh,
                    "longitude" to currentLocationState.value.longitude,
                    "latitude" to currentLocationState.value.latitude,
                ),
            )
        }
        Uni.hideLoading()
        // A non-200 reply leaves the current list in place.
        if (responseCode(res) != 200) return

        val data = unwrapData(res["data"])
        val dataMap = asMap(data).orEmpty()
        // The rows are read from data.list, after one optional extra data wrapper is removed.
        val list = asMapList(dataMap["list"])
        val mapped = markDefaultChecked(
            toLocationList(
                list,
                currentLocationState.value.latitude,
                currentLocationState.value.longitude,
            ),
        )

        // 尝试匹配关键词第一项
        val firstIndex = mapped.indexOfFirst { amap ->
            amap.title.contains(text) || text.contains(amap.title)
        }
        val out = if (firstIndex >= 0) {
            mapped.mapIndexed { idx, item -> item.copy(checked = idx == firstIndex) }
        } else {
            mapped
        }

        locationListState.value = out
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[AttendanceLocation] other/search/location error", e.message.orEmpty())
    }
}

/**
 * The function builds a copy of the setting whose group.addressList is replaced by plain maps;
 * other setting and group keys are kept, and the state itself is not written.
 */
private fun settingWithAddressList(
  settingState: MutableState<Map<String, Any?>>,
  list: List<AttendanceAddressItem>
): Map<String, Any?> {
  val next = settingState.value.toMutableMap()
  val group = asMap(next["group"])?.toMutableMap() ?: mutableMapOf()
  group["addressList"] = list.map { toMap(it) }
  next["group"] = group
  return next
}

/**
 * The function sends the full group setting with the new address list and commits it locally only
 * after a 200 reply. It then fires update events, shows a toast, waits a second and calls onDone.
 */
private suspend fun submitSetting(
  logger: Logger,
  groupIdState: MutableLongState,
  settingState: MutableState<Map<String, Any?>>,
  addressListState: MutableState<List<AttendanceAddressItem>>,
  onDoneState: State<() -> Unit>,
  nextAddressList: List<AttendanceAddressItem>,
  successTitle: String
) {
  // The id comes from groupIdState first, then from the setting, then from its group.
  val groupId = resolveGroupId(groupIdState, settingState)
  val userId  = userService.user.userId
  val bookId  = bookManagerService.book.bookId

  // Any non-positive id stops the save with a toast before a request is made.
  if (groupId <= 0 || userId <= 0 || bookId <= 0) {
    Uni.showToast("参数错误，请稍后再试")
    return
  }

  // The next setting is built before the request, but the states are written only after a 200
  // reply, so a failed save leaves the page as it was.
  val nextSetting = settingWithAddressList(settingState, nextAddressList)
  Uni.showLoading()
  try {
    val resp = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "attendance/group/setting/upt",
        mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId, "setting" to nextSetting)
      )
    }
    Uni.hideLoading()
    // The server message is taken from msg, message or errMsg, whichever is first non-blank, else
    // the generic text.
    if (responseCode(resp) != 200) {
      Uni.showToast(responseMsg(resp, "操作失败"))
      return
    }
    settingState.value = nextSetting
    // The stored entries get copied location maps, so later edits to nextAddressList maps do not
    // reach the state.
    addressListState.value = nextAddressList.map { it.copy(location = it.location.toMap()) }
    emitAddressEvents(addressListState.value)
    Uni.showToast(successTitle.ifBlank { "操作成功" })
    // This one second pause comes before navigation; cancelling the coroutine here is rethrown
    // below instead of showing the network toast.
    delay(1000)
    // The callback is read from the state at call time, so it is the newest onBack.
    onDoneState.value.invoke()
  } catch (e: Exception) {
    Uni.hideLoading()
    if (e is CancellationException) throw e
    logger.error("[AttendanceLocation] attendance/group/setting/upt error", e.message ?: "")
    Uni.showToast("网络异常，请稍后再试")
  }
}

/**
 * The result is the first checked row, or null when no row is checked.
 */
private fun selectedPosition(listState: MutableState<List<LocationListItem>>) =
  listState.value.firstOrNull { it.checked }

private fun saveLocation(
  listState: MutableState<List<LocationListItem>>,
  locationInfoState: MutableState<MapLocationInfo>,
  currentItemState: MutableState<AttendanceAddressItem>,
  addressListState: MutableState<List<AttendanceAddressItem>>,
  modeState: MutableState<String>,
  indexState: MutableState<Int>,
  scope: CoroutineScope,
  logger: Logger,
  groupIdState: MutableLongState,
  settingState: MutableState<Map<String, Any?>>,
  onDoneState: State<() -> Unit>
) {
  // With no checked row, or a checked row whose address is blank, the save silently does nothing.
  val selected = selectedPosition(listState) ?: return
  if (selected.address.isBlank()) return

  // The function starts from the row's raw map so extra fields from the place service are kept. It
  // then overwrites title, address and the long coordinate keys, and fills lat, lng, province and
  // city only where they are missing, zero or blank.
  val location = selected.raw.toMutableMap().apply {
    put("title", selected.title)
    put("address", selected.address)
    put("longitude", selected.longitude)
    put("latitude", selected.latitude)
    if (firstDouble(this, "lng") == 0.0) put("lng", selected.longitude)
    if (firstDouble(this, "lat") == 0.0) put("lat", selected.latitude)
    if (firstString(this, "province").isBlank()) put("province", locationInfoState.value.province)
    if (firstString(this, "city").isBlank()) put("city", locationInfoState.value.city)
  }

  val nextPos = AttendanceAddressItem(
    location,
    currentItemState.value.around.coerceAtLeast(100)
  )
  // The new list is computed before the dialog, so the values submitted are those present when
  // save was pressed.
  val nextAddressList = buildAddressListForSave(
    currentAddressList       = addressListState.value,
    nextPos                  = nextPos,
    modifyMode               = isModifyMode(modeState),
    modifyPos                = indexState.value
  )

  val successTitle = if (isModifyMode(modeState)) "修改成功" else "新增成功"
  // The request is only sent when the user confirms; cancelling leaves everything unchanged.
  Uni.showModal(
    title   = "提示",
    content = if (isModifyMode(modeState)) "确定修改此打卡地点吗" else "确定新增此打卡地点吗？",
    showCancel = true,
    confirmText = "确定",
    success = {
      if (it.confirm) {
        // The submit runs in the page's composition scope, so leaving the page cancels an
        // in-flight save.
        scope.launch {
          submitSetting(logger, groupIdState, settingState, addressListState, onDoneState, nextAddressList, successTitle)
        }
      }
    }
  )
}

private fun deleteLocation(
  modeState: MutableState<String>,
  addressListState: MutableState<List<AttendanceAddressItem>>,
  indexState: MutableState<Int>,
  scope: CoroutineScope,
  logger: Logger,
  groupIdState: MutableLongState,
  settingState: MutableState<Map<String, Any?>>,
  onDoneState: State<() -> Unit>
) {
  if (!isModifyMode(modeState)) return
  val size = addressListState.value.size
  if (indexState.value !in 0 until size) return

  val nextAddressList = addressListState.value.filterIndexed { i, _ -> i != indexState.value }

  Uni.showModal(
    title   = "提示",
    content = "确定删除此打卡地点吗？",
    showCancel = true,
    confirmText = "确定",
    success = {
      if (it.confirm) {
        scope.launch {
          submitSetting(logger, groupIdState, settingState, addressListState, onDoneState, nextAddressList, "删除成功")
        }
      }
    }
  )
}

// Opens the distance picker preselected on the current radius; a positive choice updates the address.
private fun openAroundPicker(
    controller: LabelPickerController,
    addressState: MutableState<AttendanceAddressItem>
) {
    val addr = addressState.value
    // A radius that is not one of the options, such as 150, preselects index 0, which is 100
    // metres.
    val current = aroundOptions.indexOfFirst { it.value == addr.around.toString() }.takeIf { it >= 0 } ?: 0
    controller.open(
        LabelPickerOptions(
            data = aroundOptions,
            value = listOf(current),
            onConfirm = { result ->
                val selected = asInt(result.value.firstOrNull())
                if (selected > 0) {
                    // The picker value is a numeric string; a missing or unparseable value gives 0
                    // and is ignored, and the copy keeps the chosen location.
                    addressState.value = addressState.value.copy(around = selected)
                }
            }
        )
    )
}

@Composable
private fun LocationRightButtons(showDelete: Boolean, onDelete: () -> Unit, onSave: () -> Unit) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showDelete) {
            Text(
                text = "删除",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onDelete() }
            )
            Spacer(modifier = Modifier.size(10.dp))
        }
        Text(
            text = "保存",
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { onSave() }
        )
    }
}

// Search bar at the top of the location page; every IME action submits the
// search and dismisses the keyboard.
@Composable
private fun SearchLocationBar(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // This shared handler runs the search before hiding the keyboard and forcing focus off the
    // field.
    fun submitAndDismissKeyboard() {
        onSearch()
        // 关闭键盘
        keyboardController?.hide()
        focusManager.clearFocus(true)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The decoration box draws only the bare text field, so the field shows no placeholder.
        BasicTextField(
            value = keyword,
            onValueChange = onKeywordChange,
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(35.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .padding(horizontal = 10.dp),
            textStyle = TextStyle(
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onDone = {
                    submitAndDismissKeyboard()
                },
                onGo = {
                    submitAndDismissKeyboard()
                },
                onNext = {
                    submitAndDismissKeyboard()
                },
                onPrevious = {
                    submitAndDismissKeyboard()
                },
                onSearch = {
                    submitAndDismissKeyboard()
                },
                onSend = {
                    submitAndDismissKeyboard()
                }
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                innerTextField()
            }
        )
    }
}

@Composable
private fun searchLocationBarInnerTextField(
    searchText: String,
    innerTextField: @Composable () -> Unit
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (searchText.isBlank()) {
            Text(
                text = "搜索地点",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Center
            )
        }
        innerTextField()
    }
}

/**
 * Each row shows the distance and address with a check icon on the selected row, followed by a
 * half-dp divider.
 */
@Composable
private fun LocationResultRow(
    item: LocationListItem,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(top = 7.5.dp, bottom = 7.5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text takes the row's remaining width and wraps to two lines at most before
            // ellipsizing, which keeps the check icon visible.
            Text(
                text = distanceText(item),
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (item.checked) {
                Image(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .size(17.5f.dp)
                )
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5f.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

// Copies every entry; in modify mode the entry at modifyPos is replaced, otherwise nextPos is appended.
private fun buildAddressListForSave(
    currentAddressList: List<AttendanceAddressItem>,
    nextPos: AttendanceAddressItem,
    modifyMode: Boolean,
    modifyPos: Int
): MutableList<AttendanceAddressItem> {
    val data = currentAddressList
        .map { item ->
            item.copy(location = item.location.toMap())
        }
        .toMutableList()
    val item = nextPos.copy(location = nextPos.location.toMap())
    // In modify mode an out-of-range index appends instead of replacing. For example, with two
    // entries and modifyPos 5, the new item lands at index 2.
    if (modifyMode && modifyPos in data.indices) {
        data[modifyPos] = item
    } else {
        data.add(item)
    }
    return data
}

/**
 * Only the joined province and city are trimmed; when both are blank the keyword goes out
 * unchanged.
 */
private fun buildSearchKeyword(
    keyword: String,
    currentAdInfo: MapLocationInfo
): String {
    val provinceCity = "${currentAdInfo.province}${currentAdInfo.city}".trim()
    return if (provinceCity.isBlank()) {
        keyword
    } else {
        "$provinceCity$keyword"
    }
}

/**
 * The device address fills both title and address, so the search bar shows the address when it is
 * restored as a keyword.
 */
private fun LocationInfo.toMapLocationInfo(): MapLocationInfo {
    return MapLocationInfo(
        province = province,
        city = city,
        title = address,
        address = address,
        longitude = longitude,
        latitude = latitude,
        tianditu = tianditu
    )
}

/**
 * The function reads one of two shapes. A flat map gives every field from its top level. A map
 * with ad_info gives province and city from ad_info and coordinates from the nested location map,
 * falling back to top-level values when those are zero.
 */
private fun Map<String, *>.toMapLocationInfo(): MapLocationInfo {
    val adInfo = asMap(this["ad_info"]).orEmpty()
    if (adInfo.isEmpty()) {
        return MapLocationInfo(
            province = firstString(this, "province"),
            city = firstString(this, "city"),
            title = firstString(this, "title"),
            address = firstString(this, "address"),
            longitude = firstDouble(this, "longitude", "lng"),
            latitude = firstDouble(this, "latitude", "lat"),
            tianditu = asMap(this["tianditu"]).orEmpty()
        )
    }
    // For example, location {lat: 0} with a top-level latitude 22.5 yields latitude 22.5.
    val location = asMap(this["location"]).orEmpty()
    return MapLocationInfo(
        province = firstString(adInfo, "province"),
        city = firstString(adInfo, "city"),
        title = firstString(this, "title"),
        address = firstString(this, "address"),
        longitude = firstNonZeroDouble(
            firstDouble(location, "lng", "longitude"),
            firstDouble(this, "longitude", "lng")
        ),
        latitude = firstNonZeroDouble(
            firstDouble(location, "lat", "latitude"),
            firstDouble(this, "latitude", "lat")
        ),
        tianditu = asMap(this["tianditu"]).orEmpty()
    )
}

/**
 * This variant fills missing or zero coordinates and an empty tianditu map from the request
 * values, and uses the address as the title when the title is blank.
 */
private fun Map<String, *>.toMapLocationInfo(
    fallbackLatitude: Double,
    fallbackLongitude: Double,
    fallbackTianditu: Map<String, Any?>
): MapLocationInfo {
    val latitude = firstNonZeroDouble(firstDouble(this, "latitude", "lat"), fallbackLatitude)
    val longitude = firstNonZeroDouble(firstDouble(this, "longitude", "lng"), fallbackLongitude)
    val title = firstString(this, "title")
    val address = firstString(this, "address")
    return MapLocationInfo(
        province = firstString(this, "province"),
        city = firstString(this, "city"),
        title = title.ifBlank { address },
        address = address,
        longitude = longitude,
        latitude = latitude,
        tianditu = asMap(this["tianditu"]).orEmpty().ifEmpty { fallbackTianditu }
    )
}

/**
 * The bottom bar shows the current radius and opens the picker on tap; navigationBarsPadding lifts
 * its 54 dp content above the system navigation bar.
 */
@Composable
private fun AroundBar(
    around: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .navigationBarsPadding()
            .height(54.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(0.92f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "设置打卡距离",
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    modifier = Modifier.padding(end = 7.5.dp),
                    text = "距离打卡地点半径" + "$around" + "米内",
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    lineHeight = displayService.getFontSize(18f).sp,
                )
                Image(
                    modifier = Modifier.size(11.dp, 7.dp),
                    painter = painterResource(id = R.drawable.arrow),
                    contentDescription = null
                )
            }
        }
    }
}

/**
 * Entries that are not maps are dropped by asMapList. Each kept entry gets a copied location map,
 * or an empty one, and a radius that falls back to 100 when missing or not positive.
 */
private fun parseAddressList(value: Any?): List<AttendanceAddressItem> =
    asMapList(value).map {
        val location: Map<String, Any?> = asMap(it["location"]) ?: emptyMap()
        AttendanceAddressItem(
            location = location.toMap(),
            around = firstInt(it, "around").takeIf { around -> around > 0 } ?: 100
        )
    }

/**
 * Each place row is normalised: the title comes from title or name, the canonical keys are written
 * back into a raw copy, and the distance is measured from the given point. Rows are sorted nearest
 * first, and rows without coordinates get distance 0.0 and sort to the top.
 */
private fun toLocationList(rows: List<Map<String, Any?>>, latitude: Double, longitude: Double): List<LocationListItem> =
    rows.map {
        val title = firstString(it, "title", "name")
        val address = firstString(it, "address")
        val rowLatitude = firstDouble(it, "latitude", "lat")
        val rowLongitude = firstDouble(it, "longitude", "lng")
        val raw = it.toMutableMap().apply {
            this["title"] = title
            this["address"] = address
            this["latitude"] = rowLatitude
            this["longitude"] = rowLongitude
            // The short lat and lng aliases are added only when absent or zero, so the saved
            // location carries both key styles.
            if (firstDouble(this, "lat") == 0.0) this["lat"] = rowLatitude
            if (firstDouble(this, "lng") == 0.0) this["lng"] = rowLongitude
        }
        LocationListItem(
            title,
            address,
            rowLongitude,
            rowLatitude,
            calcDistanceKm(latitude, longitude, rowLatitude, rowLongitude),
            false,
            raw
        )
    }.sortedBy {
        it.distance
    }

/**
 * This produces the same shape parseAddressList reads, which keeps saved lists round-trippable.
 */
private fun toMap(item: AttendanceAddressItem): Map<String, Any?> = mapOf(
    "location" to item.location.toMap(),
    "around" to item.around
)

/**
 * For example, distance 1.5 and address "A" give "1.5km | A".
 */
private fun distanceText(item: LocationListItem): String = "${asDisplayText(item.distance)}km | ${item.address}"

/**
 * The value is rounded to four decimals, then trailing zeros and a dangling dot are removed. For
 * example, 2.0 becomes "2.0", then "2.", then "2".
 */
private fun asDisplayText(value: Double): String {
    val rounded = kotlin.math.round(value * 10000.0) / 10000.0
    return rounded.toString().trimEnd('0').trimEnd('.')
}

// Haversine distance in kilometres, rounded to four decimals; 0 when any coordinate is unset.
private fun calcDistanceKm(latitude: Double, longitude: Double, latitude2: Double, longitude2: Double): Double {
    // The radius is in metres, so the final division gives kilometres.
    if (latitude == 0.0 || longitude == 0.0 || latitude2 == 0.0 || longitude2 == 0.0) return 0.0
    val earthRadius = 6371000.0
    fun toRad(value: Double): Double = value * Math.PI / 180.0
    val latDiff = toRad(latitude2 - latitude)
    val lngDiff = toRad(longitude2 - longitude)
    val a = sin(latDiff / 2.0) * sin(latDiff / 2.0) +
        cos(toRad(latitude)) * cos(toRad(latitude2)) *
        sin(lngDiff / 2.0) * sin(lngDiff / 2.0)
    // The central angle between the points comes from the haversine term a.
    val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
    val result = earthRadius * c / 1000.0
    // For example, points one degree of latitude apart on the same longitude give 6371000 × π/180
    // / 1000, which is 111.1949 km.
    return kotlin.math.round(result * 10000.0) / 10000.0
}

/**
 * code is used when it parses, otherwise status, otherwise 0. For example, {"status": "200"} gives
 * 200.
 */
private fun responseCode(data: Map<String, Any?>): Int = asInt(data["code"], asInt(data["status"], 0))

private fun responseMsg(data: Map<String, Any?>, fallback: String): String =
    firstString(data, "msg", "message", "errMsg").ifBlank { fallback }

/**
 * Exactly one wrapper level is removed. {"data": {"x": 1}} gives {"x": 1}, while {"x": 1} or a
 * null data value returns the input unchanged.
 */
private fun unwrapData(value: Any?): Any? {
    val map = asMap(value)
    return if (map?.get("data") != null) map["data"] else value
}

/**
 * Blank values are skipped, so title "" and name "A" yield "A". Numbers and booleans are converted
 * to text, and no match gives "".
 */
private fun firstString(map: Map<String, Any?>, vararg keys: String): String =
    keys.firstNotNullOfOrNull { key ->
        asString(map[key]).takeIf { value -> value.isNotBlank() }
    } ?: ""

// Long.MIN_VALUE marks a missing or unreadable value so the next key is tried.
private fun firstLong(map: Map<String, Any?>, vararg keys: String): Long =
    keys.firstNotNullOfOrNull { key ->
        asLong(map[key], Long.MIN_VALUE).takeIf { value -> value != Long.MIN_VALUE }
    } ?: 0L

/**
 * Int.MIN_VALUE marks a missing or unparseable key so the next key is tried; no match gives 0.
 */
private fun firstInt(map: Map<String, Any?>, vararg keys: String): Int =
    keys.firstNotNullOfOrNull { key ->
        asInt(map[key], Int.MIN_VALUE).takeIf { value -> value != Int.MIN_VALUE }
    } ?: 0

/**
 * NaN marks a missing or unparseable key; no match gives 0.0, which callers treat as an unset
 * coordinate.
 */
private fun firstDouble(map: Map<String, Any?>, vararg keys: String): Double =
    keys.firstNotNullOfOrNull { key ->
        asDouble(map[key], Double.NaN).takeIf { value -> !value.isNaN() }
    } ?: 0.0

/**
 * Map keys are converted to strings and values are normalised recursively. A blank or malformed
 * JSON string and any other type give null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    when (value) {
        is Map<*, *> -> return value.entries.associate { it.key.toString() to normalizeJsonValue(it.value) }
        is JSONObject -> return value.toMapValue()
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) return null
            return runCatching { JSONObject(text).toMapValue() }.getOrNull()
        }
    }
    return null
}

/**
 * Elements that are not maps are dropped. A JSON string is read as an array, or as an object whose
 * list key holds the rows, and a parse failure gives an empty list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    when (value) {
        is List<*> -> return value.mapNotNull { asMap(it) }
        is JSONArray -> return List(value.length()) { index -> asMap(value.opt(index)) }.filterNotNull()
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) return emptyList()
            return runCatching {
                if (text.startsWith("[")) asMapList(JSONArray(text)) else asMapList(JSONObject(text).toMapValue()["list"])
            }.getOrDefault(emptyList())
        }
    }
    return emptyList()
}

/**
 * A linked map keeps the JSONObject's key order, and nested values are converted recursively.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> = List(length()) { index ->
    normalizeJsonValue(opt(index))
}

/**
 * JSONObject.NULL becomes a real null, so null checks such as the one in unwrapData treat it as
 * missing.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    if (value is JSONObject) return value.toMapValue()
    if (value is JSONArray) return value.toListValue()
    return value
}

/**
 * Maps, lists and other types give the default rather than their toString form.
 */
private fun asString(value: Any?, default: String = ""): String {
    when (value) {
        null -> return default
        is String -> return value
        is Number, is Boolean -> return value.toString()
    }
    return default
}

/**
 * Numbers are truncated, so 2.9 gives 2, but the string "2.9" fails toLongOrNull and gives the
 * default. Booleans map to 1 and 0.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    when (value) {
        is Number -> return value.toLong()
        is String -> return value.toLongOrNull() ?: default
        is Boolean -> return if (value) 1L else 0L
    }
    return default
}

/**
 * This follows the same rules as asLong: numbers are truncated, only integer strings parse, and
 * booleans map to 1 and 0.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    when (value) {
        is Number -> return value.toInt()
        is String -> return value.toIntOrNull() ?: default
        is Boolean -> return if (value) 1 else 0
    }
    return default
}

private fun asDouble(value: Any?, default: Double = 0.0): Double {
    when (value) {
        is Number -> return value.toDouble()
        is String -> return value.toDoubleOrNull() ?: default
        is Boolean -> return if (value) 1.0 else 0.0
    }
    return default
}

/**
 * Zero is the unset marker across these parsers, so any non-zero primary wins, including negative
 * coordinates.
 */
private fun firstNonZeroDouble(primary: Double, fallback: Double): Double =
    if (primary == 0.0) fallback else primary
