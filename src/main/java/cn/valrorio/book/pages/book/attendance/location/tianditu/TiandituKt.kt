package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.services.GetCurrentLocationOptions
import cn.valrorio.common.services.LocationService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Holds the coroutine that fetches the current attendance location: it reads the stored
// position, falls back to the native or current location when it is missing, converts the
// coordinate and passes it on.
// Members declared elsewhere in this class and used here:
//   private fun readInfo(state: MutableState<TiandituMapLocationInfo>): TiandituMapLocationInfo
//   private fun writeInfo(state: MutableState<TiandituMapLocationInfo>, info: TiandituMapLocationInfo)
//   private fun ensureTianditu(source: Map<String, *>, latitude: Double, longitude: Double): Map<String, Any>
//   private fun isValidCoordinate(latitude: Double, longitude: Double): Boolean
//   by name only: fetchAttendanceCoordinate

internal suspend fun fetchCurrentLocation(
    logger: Logger,
    state: MutableState<TiandituMapLocationInfo>,
    state1: MutableState<List<Double>>,
    scope: CoroutineScope,
    controller: TiandiMapController
) {
    val info = state.value
    // A zero in either coordinate counts as no stored position, so a stored 0.0 latitude or
    // longitude also triggers a fresh lookup.
    if (info.latitude == 0.0 || info.longitude == 0.0) {
        Uni.showLoading()
        try {
            val locationService = LocationService.getInstance()
            var nativeCoordinate = withContext(Dispatchers.IO) { locationService.getNativeCoordinate() }
            if (nativeCoordinate == null) {
                // The native position may not be ready yet; try once more after a short wait.
                delay(320L)
                nativeCoordinate = withContext(Dispatchers.IO) { locationService.getNativeCoordinate() }
            }
            if (nativeCoordinate != null) {
                val converted = locationService.convertWgs84ToGcj02(
                    nativeCoordinate.latitude,
                    nativeCoordinate.longitude
                )
                // The map data keeps the raw WGS-84 values, while the attendance lookup below
                // gets the converted pair.
                val tianditu = ensureTianditu(
                    mapOf(
                        "altitude" to nativeCoordinate.altitude,
                        "latitude" to nativeCoordinate.latitude,
                        "lat" to nativeCoordinate.latitude,
                        "accuracy" to (if (nativeCoordinate.accuracy > 0.0) nativeCoordinate.accuracy else 50.0),
                        "type" to "wgs84",
                        "speed" to nativeCoordinate.speed,
                        "longitude" to nativeCoordinate.longitude,
                        "lng" to nativeCoordinate.longitude
                    ),
                    nativeCoordinate.latitude,
                    nativeCoordinate.longitude
                )
                // Every path after showLoading hides the loader before handing on or showing
                // the toast.
                Uni.hideLoading()
                fetchAttendanceCoordinate(
                    logger, state, state1, scope, controller,
                    converted.getOrNull(0) ?: nativeCoordinate.latitude,
                    converted.getOrNull(1) ?: nativeCoordinate.longitude,
                    tianditu
                )
                // Returning here skips the slower getCurrentLocation fallback.
                return
            }
            val current = withContext(Dispatchers.IO) {
                locationService.getCurrentLocation(GetCurrentLocationOptions(true, "attendance"))
            }
            // On an invalid fix nothing is written or passed on; the user only sees the
            // failure toast.
            if (!isValidCoordinate(current.latitude, current.longitude)) {
                Uni.hideLoading()
                Uni.showToast("\u5b9a\u4f4d\u5931\u8d25")
                return
            }
            val tianditu = ensureTianditu(current.tianditu, current.latitude, current.longitude)
            Uni.hideLoading()
            fetchAttendanceCoordinate(
                logger, state, state1, scope, controller,
                current.latitude, current.longitude, tianditu
            )
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            // Errors from the location lookups and from fetchAttendanceCoordinate both end
            // here.
            logger.error("[AttendanceTianditu] getCurrentLocation error", e.message ?: "")
            Uni.hideLoading()
            Uni.showToast("\u5b9a\u4f4d\u5931\u8d25")
        }
        return
    }
    val tianditu = ensureTianditu(info.tianditu, info.latitude, info.longitude)
    // Only the stored-position path writes the completed map data back into state here.
    state.value = info.copy(tianditu = tianditu)
    fetchAttendanceCoordinate(
        logger, state, state1, scope, controller,
        info.latitude, info.longitude, tianditu
    )
}
