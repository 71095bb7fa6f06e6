/*
 * Fetches the detection report list for the current user's book and bill. It posts to the action
 * that detectionApi returns for the flag and both endpoint paths.
 */
package cn.valrorio.book.pages.book.car.detection.compare.selector

import androidx.compose.runtime.MutableLongState
import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun loadReportsResponse(
    isZhongyunchuang: Boolean,
    bookIdState: MutableLongState,
    billIdState: MutableLongState
): Map<String, Any?>? {
    val action = detectionApi(
        isZhongyunchuang,
        defaultApi = "bill/get/detectionReportList",
        zhongyunchuangApi = "zhongyunchuang/get/detectionReportList"
    )
    // The ids are read from the states' longValue when this runs, so the request uses the values
    // they hold at that moment. The nullable response is returned as is.
    return httpManager.post(
        action, mapOf(
            "userId" to userService.getUser().userId,
            "bookId" to bookIdState.longValue,
            "billId" to billIdState.longValue
        )
    )
}
