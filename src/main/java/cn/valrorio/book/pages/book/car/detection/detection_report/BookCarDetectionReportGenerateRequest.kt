/*
 * Sends the basic detection report request for the current bill and hands back the server's
 * response map unchanged.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

internal suspend fun bookCarDetectionReportGenerateRequest(
    isZhongyunchuang: Boolean,
    state: MutableState<DetectionReportPageState>,
): Map<String, Any> {
    // detectionApi picks between the default and the zhongyunchuang path from the flag; the body
    // takes the user id plus the book and bill ids read from page state at call time, with a fixed
    // type value.
    return httpManager.post(
        url = detectionApi(
            isZhongyunchuang = isZhongyunchuang,
            defaultApi = "bill/check/detectionReport",
            zhongyunchuangApi = "zhongyunchuang/check/detectionReport",
        ),
        data = mapOf(
            "userId" to currentUserId(),
            "bookId" to state.value.bookId,
            "billId" to state.value.billId,
            "type" to "基础检测",
        ),
    )
}
