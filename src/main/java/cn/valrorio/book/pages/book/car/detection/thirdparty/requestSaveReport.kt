package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager

/**
 * Saves the next PDF as the bill's detection report; the endpoint path depends on
 * isZhongyunchuang.
 */
private suspend fun requestSaveReport(
    isZhongyunchuang: Boolean,
    nextPdf: ThirdpartyPdf,
    type: Int,
    billIdState: MutableState<Long>,
    bookIdState: MutableState<Long>,
): Map<String, Any?> {
    return httpManager.post(
        api =
            detectionApi(
                isZhongyunchuang = isZhongyunchuang,
                naturePath = "bill/upload/detectionReport",
                zhongyunPath = "zhongyunchuang/upload/detectionReport",
            ),
        params =
            mapOf(
                "userId" to thirdpartyPageCurrentUserId(),
                "billId" to thirdpartyPageBillId(billIdState),
                "bookId" to thirdpartyPageBookId(bookIdState),
                "pdf" to nextPdf.toPayload(),
                "bindId" to (if (type == 1) thirdpartyPageBillId(billIdState) else 0L),
            ),
    )
}
