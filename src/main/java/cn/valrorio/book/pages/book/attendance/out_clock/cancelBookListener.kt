/*
 * Reinitialises the out-clock page by passing every state holder and the map controller unchanged
 * to initPage. A reload therefore runs the same path as the first load and writes into the same
 * key, book, setting, persons, coordinate, location and map-ready states.
 */
package cn.valrorio.book.pages.book.attendance.out_clock

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

internal suspend fun reinitPage(
    tiandituKey: MutableState<String>,
    currentBook: MutableState<Book?>,
    logger: Logger,
    attendanceSetting: MutableState<OutClockAttendanceSetting>,
    persons: MutableState<List<OutClockManagerPerson>>,
    lonlat: MutableState<List<Double>>,
    location: MutableState<OutClockLocation>,
    mapReady: MutableState<Boolean>,
    mapController: TiandiMapController
) {
    initPage(tiandituKey, currentBook, logger, attendanceSetting, persons, lonlat, location, mapReady, mapController)
}
