/*
 * Reads the report held in reportState once, at call time, and passes it with the share info to
 * downloadShareImage.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

import androidx.compose.runtime.MutableState

internal suspend fun downloadReportShareImage(
    maintainShareInfo: MaintainShareInfo,
    isMaintainShare: Boolean,
    reportState: MutableState<MaintainReport>,
) {
    downloadShareImage(reportState.value, maintainShareInfo, isMaintainShare)
}
