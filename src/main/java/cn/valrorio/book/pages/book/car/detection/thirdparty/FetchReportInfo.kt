/*
 * Loads the detection report detail by posting only the token to one of two endpoint paths, picked
 * by isZhongyunchuang, and returns the raw response map unchanged.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager

/**
 * 请求外部检测报告详情。
 * 出口1：根据是否为中运创选择详情接口并携带 token 请求。
 * 出口2：返回接口响应。
 */
internal suspend fun fetchReportInfo(
    isZhongyunchuang: Boolean,
    token: String,
): Map<String, Any?> {
    val api = detectionApi(
        isZhongyunchuang,
        "bill/get/detectionReport",
        "zhongyunchuang/get/detectionReport",
    )

    // 出口1：根据是否为中运创选择详情接口并携带 token 请求。
    return httpManager.post(
        api,
        mapOf("token" to token),
    )
}
