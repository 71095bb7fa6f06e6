/*
 * Logs a behavior entry recording the move from the current state's nameType to the next item's
 * name.
 */
package cn.valrorio.book.pages.book.car.detection.details

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.systemService

internal suspend fun reportInitItemLog(
    nextItem: DetectionDetailItem,
    state: MutableState<DetectionDetailsState>
) {
    systemService.reportBehaviorLog(
        "检测",
        "${state.value.nameType()} -> ${nextItem.name}"
    )
}
