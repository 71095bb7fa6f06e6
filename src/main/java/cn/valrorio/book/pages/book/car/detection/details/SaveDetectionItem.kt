/*
 * Logs the item's result, then posts the submitted item to the detection item endpoint and returns
 * the server's response map.
 */
package cn.valrorio.book.pages.book.car.detection.details

import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.common.services.systemService
import cn.valrorio.core.services.httpManager

internal suspend fun saveDetectionItem(
    current: DetectionDetailsState,
    isZhongyunchuang: Boolean,
    userId: Long,
    submittedItem: DetectionDetailItem
): Map<String, Any> {
    // This runs before the request, so the entry is logged even if the post throws, and its status
    // comes from current.item, not submittedItem.
    systemService.reportBehaviorLog(
        "检测结果",
        "${current.nameType()} -> ${current.item.name}: ${current.item.status}"
    )
    val api = detectionApi(isZhongyunchuang, "bill/modify/detectionItem", "zhongyunchuang/modify/detectionItem")
    return httpManager.post(
        url = api,
        data = mapOf(
            "userId" to userId,
            "bookId" to current.book.bookId,
            "billId" to current.billId,
            "item" to submittedItem.toPayload(),
            "type" to current.requestType()
        )
    )
}
