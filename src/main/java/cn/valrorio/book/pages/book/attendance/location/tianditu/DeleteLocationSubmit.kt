/*
 * Submits an address list after a deletion through the shared setting submission, with a fixed
 * success tip.
 */
package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

internal suspend fun deleteLocationSubmit(
    nextList: List<TiandituAttendanceAddressItem>,
    logger: Logger,
    groupId: MutableState<Long>,
    settingRecord: MutableState<Map<String, Any?>>,
    addressList: MutableState<List<TiandituAttendanceAddressItem>>,
    latestOnBack: State<() -> Unit>
) {
    // The call is positional and nextList moves from first to just before the tip, so keep this
    // order when editing.
    submitSetting(logger, groupId, settingRecord, addressList, latestOnBack, nextList, "删除成功")
}
