package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val ADDRESS_UPDATE_EVENT = "address.upt"
private const val REFRESH_LOCATION_EVENT = "refresh-location"
private fun noopUnit() = Unit
private fun ignoreEvent(key: String, payload: Map<String, Any>) = Unit

private fun groupIdValue(state: MutableLongState) = state.longValue
private fun routeSettingValue(state: MutableState<Map<String, Any>>) = state.value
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
 * Both maps are copied, so the caller's route and its nested group are never mutated. An existing
 * addressList is kept. A missing one becomes an empty list. groupId is written at the top level
 * and inside group so both lookups agree.
 */
private fun syncRouteSettingWithGroupId(route: Map<String, Any>, groupId: Long): Map<String, Any> {
    val nextRoute = route.toMutableMap()
    val nextGroup = (nextRoute["group"].asMap() ?: emptyMap()).toMutableMap()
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
    routeSetting: MutableState<Map<String, Any>>,
): Long {
    if (groupIdValue(groupId) > 0L) return groupIdValue(groupId)
    val routeGroupId = routeSettingValue(routeSetting).firstLong("groupId")
    if (routeGroupId > 0L) return routeGroupId
    // Unlike the two earlier sources, this last fallback is returned without a positive check.
    return (routeSettingValue(routeSetting)["group"].asMap() ?: emptyMap()).firstLong("groupId")
}

private fun emitAddressEvents(addressList: List<AttendanceAddressItem>) {
    // The address list event fires before the refresh event.
    EventUtil.fire(ADDRESS_UPDATE_EVENT, mapOf("addressList" to addressList.map { it.toMap() }))
    EventUtil.fire(REFRESH_LOCATION_EVENT, mapOf("source" to "attendance_location"))
}

/**
 * Only the first POI ends up checked. An empty list is returned as is.
 */
private fun markDefaultChecked(pois: List<LocationListItem>): List<LocationListItem> =
    if (pois.isEmpty()) pois else pois.mapIndexed { index, item -> item.copy(isChecked = index == 0) }

private fun selectPosition(
    poiList: MutableState<List<LocationListItem>>,
    position: Int,
) {
    // Out-of-range positions are ignored and the list keeps its current selection.
    if (position !in 0 until locationListValue(poiList).size) return
    val nextList = locationListValue(poiList).mapIndexed { index, item ->
        item.copy(isChecked = index == position)
    }
    setLocationList(poiList, nextList)
}

private suspend fun fetchCoordinatePois(
    logger: Logger,
    mapInfo: MutableState<MapLocationInfo>,
    poiList: MutableState<List<LocationListItem>>,
    latitude: Double,
    longitude: Double,
    tianditu: Map<String, Any>,
    showLoading: Boolean,
) {
    if (showLoading) Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "other/get/coordinate",
                mapOf(
                    "tag" to "attendance",
                    "latitude" to latitude,
                    "longitude" to longitude,
                    "tianditu" to tianditu,
                ),
            )
        }

        // Loading is hidden before the status check so the early return below cannot leave it
        // showing.
        if (showLoading) Uni.hideLoading()
        // A non-200 response leaves the current map info and POI list untouched.
        if (response.responseCode() != 200) return

        val data = response["data"].unwrapData().asMap() ?: emptyMap()
        setMapInfo(mapInfo, data.toMapLocationInfo(latitude, longitude, tianditu))
        setLocationList(
            poiList,
            markDefaultChecked(
                pois = data["pois"].asMapList().toLocationList(
                    mapInfoValue(mapInfo).latitude,
                    mapInfoValue(mapInfo).longitude,
                ),
            ),
        )
    } catch (error: Exception) {
        // Failures are logged and swallowed, and the previous state stays in place.
        if (showLoading) Uni.hideLoading()
        logger.error("[AttendanceLocation] other/get/coordinate error", error.message.orEmpty())
    }
}
