/*
 * Defines a private suspend function that passes its eleven arguments to initPage in the same
 * order and returns whatever initPage returns.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

/**
 * Nothing is read or changed before the call, so any added or reordered parameter has to be
 * mirrored in the forwarded argument list.
 */
private suspend fun cancelBookListener(
  recordsState: MutableState<PatchClockRecords>, patchTypeState: MutableState<String>, tiandituKeyState: MutableState<String?>, currentBookState: MutableState<Book?>, logger: Logger, attendanceSettingState: MutableState<PatchClockAttendanceSetting?>, personsState: MutableState<List<PatchClockManagerPerson>>, lonlatState: MutableState<List<Double>?>, locationState: MutableState<PatchClockLocation?>, mapReadyState: MutableState<Boolean>, mapController: TiandiMapController
) = initPage(recordsState, patchTypeState, tiandituKeyState, currentBookState, logger, attendanceSettingState, personsState, lonlatState, locationState, mapReadyState, mapController)
