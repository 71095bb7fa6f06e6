/*
 * Submits the next address list with a caller-supplied tip through the shared setting submission,
 * paralleling deleteLocationSubmit.
 */
package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

internal suspend fun saveLocationSubmit(
    nextList: List<TiandituAttendanceAddressItem>,
    tip: String,
    logger: Logger,
    groupId: MutableState<Long>,
    settingRecord: MutableState<Map<String, Any?>>,
    addressList: MutableState<List<TiandituAttendanceAddressItem>>,
    latestOnBack: State<() -> Unit>
) {
    // The call is positional and nextList and tip go last, so keep this order when editing.
    submitSetting(logger, groupId, settingRecord, addressList, latestOnBack, nextList, tip)
}
