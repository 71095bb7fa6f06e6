/*
 * Posts the current item's detection image change, and runCatching turns any thrown failure into a
 * failed Result instead of an exception.
 */
package cn.valrorio.book.pages.book.car.detection.details

import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun postPreviewCallback(isZhongyunchuang: Boolean, current: DetectionDetailsState) = runCatching {
    val api = detectionApi(isZhongyunchuang, "bill/modify/detectionImage", "zhongyunchuang/modify/detectionImage")
    // Only a positive userId is used, so for 0 or -1 the runtimeUserId is sent.
    val existingUserId = userService.user.userId.takeIf { it > 0 }
    httpManager.post(
        url = api,
        data = mapOf<String, Any>(
            "userId" to (existingUserId ?: userService.runtimeUserId),
            "bookId" to current.book.bookId,
            "billId" to current.billId,
            "item" to current.item.toPayload(),
            "type" to current.requestType()
        )
    )
}
