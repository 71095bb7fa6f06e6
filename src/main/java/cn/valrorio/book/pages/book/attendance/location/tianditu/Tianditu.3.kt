package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val emptyAction: () -> Unit = {}

private val emptyEventHandler: (String, Map<String, Any?>) -> Unit = { _, _ -> }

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

private fun isModifyMode(modeState: MutableState<String>): Boolean {
    return getMode(modeState) == "修改"
}

// Prefers the explicit group id, then the route setting's own id, then the id of its nested group.
private fun resolveGroupId(
    groupIdState: MutableState<Long>,
    routeSettingState: MutableState<Map<String, Any?>>
): Long {
    // Zero or negative ids count as unset and fall through to the route setting.
    if (getGroupId(groupIdState) > 0L) {
        return getGroupId(groupIdState)
    }
    val firstLong = getRouteSetting(routeSettingState).firstLong("groupId")
    if (firstLong > 0L) {
        return firstLong
    }
    return (getRouteSetting(routeSettingState)["group"].asMap() ?: emptyMap()).firstLong("groupId")
}

private fun syncRouteSettingWithGroupId(routeSetting: Map<String, Any?>, groupId: Long): Map<String, Any?> {
    val setting = routeSetting.toMutableMap()
    val group = (setting["group"].asMap() ?: emptyMap()).toMutableMap()
    // An existing address list is kept; only a missing key gets an empty list, so readers always
    // find a list.
    if (!group.containsKey("addressList")) {
        group["addressList"] = emptyList<Any?>()
    }
    // The id is written both at the top level and inside the group, so resolveGroupId returns it
    // from either source.
    setting["groupId"] = groupId
    group["groupId"] = groupId
    setting["group"] = group
    return setting
}

private fun settingWithAddressList(
    routeSettingState: MutableState<Map<String, Any?>>,
    list: List<TiandituAttendanceAddressItem>
): Map<String, Any?> {
    // Works on a copy; the state itself is not changed here, and the address list is replaced as a
    // whole.
    val setting = getRouteSetting(routeSettingState).toMutableMap()
    val group = (setting["group"].asMap() ?: emptyMap()).toMutableMap()
    group["addressList"] = list.map { it.toMap() }
    setting["group"] = group
    return setting
}

private fun emitAddressEvents(list: List<TiandituAttendanceAddressItem>) {
    // Sent as sticky, so subscribers that register later still receive the latest list.
    EventUtil.fireSticky("address.upt", mapOf("addressList" to list.map { it.toMap() }))
    EventUtil.fire("refresh-location", mapOf("source" to "attendance_tianditu"))
}

// Centers the map on the stored point after a short delay.
private fun centerMap(
    scope: CoroutineScope,
    centerState: MutableState<List<Double>>,
    mapController: TiandiMapController
) {
    // The center is read before the delay, so a change made during those 300 ms is not applied.
    val current = getCenter(centerState)
    if (current.size < 2) {
        return
    }
    scope.launch {
        delay(300L)
        mapController.setCenter(current[0], current[1], null)
    }
}

private fun updateMapLocation(
    state: MutableState<TiandituMapLocationInfo>,
    longitude: Double,
    latitude: Double
) {
    val tianditu = ensureTianditu(getLocationInfo(state).tianditu, latitude, longitude).toMutableMap()
    // Both long and short key names are written so readers of either see the same coordinates.
    tianditu["latitude"] = latitude
    tianditu["lat"] = latitude
    tianditu["longitude"] = longitude
    tianditu["lng"] = longitude
    setLocationInfo(
        state,
        getLocationInfo(state).copy(longitude = longitude, latitude = latitude, tianditu = tianditu)
    )
}

private suspend fun fetchPois(logger: Logger, state: MutableState<TiandituMapLocationInfo>) {
    val location = getLocationInfo(state)
    // A coordinate of exactly 0.0 is treated as "no location yet", so no request is sent and the
    // state is left as it is.
    if (location.latitude == 0.0 || location.longitude == 0.0) {
        return
    }
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "other/get/coordinate",
                mapOf(
                    "tag" to "pois",
                    "latitude" to location.latitude,
                    "longitude" to location.longitude,
                    "tianditu" to location.tianditu.toMap()
                )
            )
        }
        // Any non-200 reply is dropped without logging, so the previous location info stays in
        // place.
        if (response.responseCode() != 200) {
            return
        }
        val data = response["data"].unwrapData().asMap()
        setLocationInfo(
            state,
            (data ?: emptyMap()).toTiandituMapLocationInfo(
                location.latitude,
                location.longitude,
                location.tianditu
            ).copy(tianditu = location.tianditu.toMap())
        )
    } catch (e: Exception) {
        logger.error("[AttendanceTianditu] other/get/coordinate pois error", e.message ?: "")
    }
}
