/*
 * Logs a changed detection result as type, item name and status, reading state.value once so all
 * parts come from one snapshot.
 */
package cn.valrorio.book.pages.book.car.detection.details

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.systemService

internal suspend fun reportSwitchResultLog(
    status: String,
    state: MutableState<DetectionDetailsState>
) {
    val current = state.value
    systemService.reportBehaviorLog(
        "切换检测结果",
        "${current.type} -> ${current.item.name}: $status"
    )
}
