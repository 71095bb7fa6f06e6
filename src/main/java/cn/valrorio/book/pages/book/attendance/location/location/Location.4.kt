package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.GetCurrentLocationOptions
import cn.valrorio.common.services.LocationService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun fetchCurrentLocation(
    logger: Logger,
    currentLocationState: MutableState<MapLocationInfo>,
    locationListState: MutableState<List<LocationListItem>>,
) {
    // 已有定位：直接使用当前定位查询周边
    val stateContinue = currentLocation(currentLocationState)
    // A coordinate of exactly 0.0 on either axis counts as no fix, so a stored location is reused
    // and no new location is requested.
    if (stateContinue.latitude != 0.0 && stateContinue.longitude != 0.0) {
        val state = currentLocation(currentLocationState)
        fetchCoordinatePois(
            logger = logger,
            currentLocationState = currentLocationState,
            locationListState = locationListState,
            coordinateLatitude = state.latitude,
            coordinateLongitude = state.longitude,
            coordinateTianditu = state.tianditu,
            allowMapLocationFallback = true,
        )
        return
    }

    Uni.showLoading()
    try {
        val loc = withContext(Dispatchers.IO) {
            LocationService.getInstance().getCurrentLocation(
                GetCurrentLocationOptions(background = true, reason = "attendance"),
            )
        }
        // The catch also hides the loading indicator, because the failure may come before this
        // line.
        Uni.hideLoading()
        setCurrentLocation(currentLocationState, loc.toMapLocationInfo())
        fetchCoordinatePois(
            logger = logger,
            currentLocationState = currentLocationState,
            locationListState = locationListState,
            coordinateLatitude = loc.latitude,
            coordinateLongitude = loc.longitude,
            coordinateTianditu = loc.tianditu,
            allowMapLocationFallback = true,
        )
    } catch (e: Exception) {
        logger.error("[AttendanceLocation] getCurrentLocation error", e.message.orEmpty())
        Uni.hideLoading()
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
    // A blank keyword falls back to locating.
    val text = searchKeyword(searchTextState).trim()
    if (text.isBlank()) {
        fetchCurrentLocation(logger, currentLocationState, locationListState)
        return
    }

    // 搜索基准：仅用当前定位
    if (currentLocation(currentLocationState).latitude == 0.0 || currentLocation(currentLocationState).longitude == 0.0) {
        // This also loads nearby places into the list, which a successful search below replaces.
        fetchCurrentLocation(logger, currentLocationState, locationListState)
    }
    // Checked again because fetchCurrentLocation only logs and toasts on failure, leaving the
    // coordinates at 0.0; the search then stops without a request.
    if (currentLocation(currentLocationState).latitude == 0.0 || currentLocation(currentLocationState).longitude == 0.0) return
    val searchKeywordZh = buildSearchKeyword(text, currentLocation(currentLocationState))

    Uni.showLoading()
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post(
                "other/search/location",
                mapOf(
                    "keyword" to searchKeywordZh,
                    "longitude" to currentLocation(currentLocationState).longitude,
                    "latitude" to currentLocation(currentLocationState).latitude,
                ),
            )
        }
        Uni.hideLoading()
        // On a non-200 response the previous list stays unchanged.
        if (res.responseCode() != 200) return

        val data = res["data"].unwrapData()
        val dataMap = data.asMap().orEmpty()
        val list = dataMap["list"].asMapList()
        val mapped = markDefaultChecked(
            list.toLocationList(
                currentLocation(currentLocationState).latitude,
                currentLocation(currentLocationState).longitude,
            ),
        )

        // 尝试匹配关键词第一项
        val firstIndex = mapped.indexOfFirst { amap ->
            amap.title.contains(text) || text.contains(amap.title)
        }
        // The first title that contains, or is contained in, the trimmed keyword becomes the only
        // checked item, overriding markDefaultChecked; with no match its choice stays. For
        // example, the keyword "Station" matches the title "North Station".
        val out = if (firstIndex >= 0) {
            mapped.mapIndexed { idx, item -> item.copy(isChecked = idx == firstIndex) }
        } else {
            mapped
        }

        setLocationList(locationListState, out)
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[AttendanceLocation] other/search/location error", e.message.orEmpty())
    }
}
