package cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * 绑定或取消绑定检测报告
 *
 * 取消绑定时 reportId 传 -1
 */
internal suspend fun postBindDetectionReport(
    bind: Boolean,
    state: MutableState<ZhongyunchuangReportState>
) = httpManager.post<Map<String, Any?>>(
    url = "bill/bind/detectionReport",
    data = mapOf(
        "userId" to userService.runtimeUserId,
        "billId" to state.value.billId,
        "reportId" to if (bind) state.value.reportId else -1L
    )
)
