package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

/**
 * 请求外部检测报告分享所需 token。
 * 出口1：携带用户、账本、报告和分享项请求分享 token。
 * 出口2：返回接口响应供分享流程继续处理。
 */
internal suspend fun fetchShareToken(
    billId: MutableState<Long>,
    report: MutableState<ThirdpartyReport>,
    shareItems: MutableState<List<String>>,
): Map<String, Any?> {
    // 出口1：携带用户、账本、报告和分享项请求分享 token。
    // 出口2：返回接口响应供分享流程继续处理。
    return httpManager.post(
        "bill/get/share/detectionToken",
        mapOf(
            "userId" to currentUserId(),
            "billId" to billId.value,
            "id" to report.value.reportId,
            "items" to shareItems.value,
        ),
    )
}
