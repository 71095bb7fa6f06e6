package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the attendance coordinate from the server and applies the returned
// map location to the page state, then centers the map on it.
private suspend fun fetchAttendanceCoordinate(
    logger: Logger,
    mapLocationInfo: MutableState<TiandituMapLocationInfo>,
    mapLonlat: MutableState<List<Double>>,
    scope: CoroutineScope,
    map: TiandiMapController,
    latitude: Double,
    longitude: Double,
    tianditu: Map<String, Any>
) {
    Uni.showLoading()
    try {
        val mergedTianditu = ensureTianditu(tianditu, latitude, longitude)
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "other/get/coordinate",
                mapOf(
                    "tag" to "attendance",
                    "latitude" to latitude,
                    "longitude" to longitude,
                    "tianditu" to mergedTianditu
                )
            )
        }
        // Loading is hidden before the status check, so the early return below does not leave it
        // showing.
        Uni.hideLoading()
        // A non-200 response leaves the map info, coordinates and map position unchanged.
        if (responseCode(response) != 200) {
            return
        }

        val serverPayload = asMap(
            unwrapData(response["data"])
        )
        // A missing or non-map payload still yields a location, built from an empty map with the
        // request coordinates and merged tianditu passed in.
        val location = (serverPayload ?: emptyMap()).toTiandituMapLocationInfo(
            latitude = latitude,
            longitude = longitude,
            fallbackTianditu = mergedTianditu
        )
        // Rebuilt from the resolved location's own coordinates, which may differ from the
        // request's.
        val resolvedTianditu = ensureTianditu(
            source = location.tianditu,
            latitude = location.latitude,
            longitude = location.longitude
        )
        val resolvedLocation = location.copy(tianditu = resolvedTianditu)
        setMapInfo(mapLocationInfo, resolvedLocation)
        setMapLonlat(
            mapLonlat,
            resolveMapLonlat(
                tianditu = resolvedTianditu,
                fallbackLongitude = resolvedLocation.longitude,
                fallbackLatitude = resolvedLocation.latitude
            )
        )
        // Centering reads mapLonlat, so it must follow setMapLonlat.
        centerMap(
            scope = scope,
            state = mapLonlat,
            controller = map
        )
    } catch (error: Exception) {
        // Needed because an exception before the earlier hideLoading would skip it.
        Uni.hideLoading()
        logger.error("[AttendanceTianditu] other/get/coordinate attendance error", error.message ?: "")
    }
}
