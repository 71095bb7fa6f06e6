/*
 * Builds a no-argument callback that saves an attendance location, passing the current position,
 * chosen attendance point, address list and type selection to saveLocation with the page's scope,
 * logger, group and setting holders.
 */
package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal fun saveLocationAction(
    myLocation: MutableState<TiandituMapLocationInfo?>,
    attendancePos: MutableState<TiandituAttendanceAddressItem?>,
    addressList: MutableState<List<TiandituAttendanceAddressItem>>,
    type: MutableState<String>,
    typeIndex: MutableState<Int>,
    scope: CoroutineScope,
    logger: Logger,
    groupId: MutableState<Long>,
    settingRecord: MutableState<Map<String, Any?>>,
    latestOnBack: State<() -> Unit>
): () -> Unit {
    // Named arguments keep the many same-typed state parameters from being swapped; the holders
    // are captured rather than their values, so the callback reads current state when run.
    return {
        saveLocation(
            myLocation = myLocation,
            attendancePos = attendancePos,
            addressList = addressList,
            type = type,
            typeIndex = typeIndex,
            scope = scope,
            logger = logger,
            groupId = groupId,
            settingRecord = settingRecord,
            latestOnBack = latestOnBack
        )
    }
}
