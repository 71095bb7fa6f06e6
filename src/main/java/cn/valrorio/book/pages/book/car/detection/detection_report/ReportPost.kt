package cn.valrorio.book.pages.book.car.detection.detection_report

import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager

/** 按报告令牌获取检测报告。 */
internal suspend fun DetectionReportCardData.reportPost(isZhongyunchuang: Boolean): Map<String, Any?> =
    httpManager.post(
        detectionApi(isZhongyunchuang, "bill/get/detectionReport", "zhongyunchuang/get/detectionReport"),
        mapOf(
            "token" to token,
        ),
    )
