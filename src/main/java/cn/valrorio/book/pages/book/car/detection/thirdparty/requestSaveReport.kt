/*
 * Posts a detection report PDF for the current bill and book and returns the raw response map. The
 * flag picks the zhongyunchuang path or the default path.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager

internal suspend fun requestSaveReport(
    isZhongyunchuang: Boolean,
    nextPdf: ThirdpartyPdf,
    type: Int,
    billIdState: MutableState<Long>,
    bookIdState: MutableState<Long>,
): Map<String, Any?> {
    // bindId carries the bill id only when type is 1. Any other type sends 0, so type 2 with bill
    // 57 sends bindId 0.
    return httpManager.post(
        url =
            detectionApi(
                isZhongyunchuang = isZhongyunchuang,
                defaultApi = "bill/upload/detectionReport",
                zhongyunchuangApi = "zhongyunchuang/upload/detectionReport",
            ),
        data =
            mapOf(
                "userId" to currentUserId(),
                "billId" to billIdState.value,
                "bookId" to bookIdState.value,
                "pdf" to nextPdf.toPayload(),
                "bindId" to (if (type == 1) billIdState.value else 0L),
            ),
    )
}
