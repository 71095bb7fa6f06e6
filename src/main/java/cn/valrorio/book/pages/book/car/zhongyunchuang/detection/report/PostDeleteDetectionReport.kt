package cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * 删除报告
 */
internal suspend fun postDeleteDetectionReport(state: MutableState<ZhongyunchuangReportState>) =
    httpManager.post<Map<String, Any?>>(
        url = "bill/delete/detectionReport",
        data = mapOf(
            "userId" to userService.runtimeUserId,
            "reportId" to state.value.reportId
        )
    )
