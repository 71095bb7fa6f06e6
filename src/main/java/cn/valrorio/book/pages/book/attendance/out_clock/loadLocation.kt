/*
 * Loads the current position by calling getLocation with the fixed flags false then true. It
 * shares the caller's coordinate, location and map-ready states and its map controller.
 */
package cn.valrorio.book.pages.book.attendance.out_clock

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.core.utils.Logger

suspend fun loadLocation(
    logger: Logger,
    lonlat: MutableState<List<Double>>,
    location: MutableState<OutClockLocation>,
    mapReady: MutableState<Boolean>,
    mapController: TiandiMapController
) {
    getLocation(logger, lonlat, location, mapReady, mapController, false, true)
}
