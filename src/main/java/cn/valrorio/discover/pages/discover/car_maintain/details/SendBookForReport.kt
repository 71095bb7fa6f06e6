/*
 * Reads the current report from state and forwards it, with the share info and the navigation
 * callback, to sendBook.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

import androidx.compose.runtime.MutableState

internal suspend fun sendBookForReport(
    maintainShareInfo: MaintainShareInfo,
    isMaintainShare: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    reportState: MutableState<MaintainReport>,
) {
    sendBook(reportState.value, maintainShareInfo, isMaintainShare, onNavigate)
}
