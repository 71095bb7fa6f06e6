/*
 * Asks the server to generate a zhongyunchuang detection report for the page's current book and
 * bill.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

internal suspend fun generateZhongyunchuangReportRequest(state: MutableState<DetectionReportPageState>): Map<String, Any> {
    // The URL is fixed rather than chosen through detectionApi, and no type field is sent.
    return httpManager.post(
        url = "zhongyunchuang/generate/detectionReport",
        data = mapOf(
            "userId" to currentUserId(),
            "bookId" to state.value.bookId,
            "billId" to state.value.billId,
        ),
    )
}
