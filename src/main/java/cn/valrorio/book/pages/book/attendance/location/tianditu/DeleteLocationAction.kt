/*
 * Builds a no-argument callback that runs the location deletion with the page's shared state
 * holders, coroutine scope and logger.
 */
package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal fun deleteLocationAction(
    type: MutableState<String>,
    addressList: MutableState<List<TiandituAttendanceAddressItem>>,
    typeIndex: MutableState<Int>,
    scope: CoroutineScope,
    logger: Logger,
    groupId: MutableState<Long>,
    settingRecord: MutableState<Map<String, Any?>>,
    latestOnBack: State<() -> Unit>
): () -> Unit {
    // Captures the state holders themselves, not their values, so each call sees the state as it
    // is then.
    return { deleteLocation(type, addressList, typeIndex, scope, logger, groupId, settingRecord, latestOnBack) }
}
