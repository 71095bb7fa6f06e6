package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

/** 检测授权核验。 */
internal suspend fun authCheckPost(state: MutableState<DetectionReportPageState>): Map<String, Any?> =
    httpManager.post(
        "bill/check/detectAuth",
        mapOf(
            "userId" to currentUserId(),
            "bookId" to state.value.bookId,
        ),
    )
