package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

/** 提交评星等级。 */
internal suspend fun zhongyunchuangLevelPost(value: String, state: MutableState<DetectionReportPageState>): Map<String, Any?> =
    httpManager.post(
        "bill/modify/zhongyunchuangCarstar",
        mapOf(
            "userId" to currentUserId(),
            "bookId" to state.value.bookId,
            "billId" to state.value.billId,
            "zhongyunchuangCarstar" to value,
        ),
    )
