/*
 * Fetches one detection report by posting only the item's token to the action detectionApi returns
 * for the flag. The nullable map is returned unchanged.
 */
package cn.valrorio.book.pages.book.car.detection.compare.selector

import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager

internal suspend fun requestReportDetail(
    isZhongyunchuang: Boolean,
    item: CompareSelectorReport
): Map<String, Any?>? = httpManager.post(
    detectionApi(
        isZhongyunchuang,
        defaultApi = "bill/get/detectionReport",
        zhongyunchuangApi = "zhongyunchuang/get/detectionReport"
    ), mapOf("token" to item.token)
)
