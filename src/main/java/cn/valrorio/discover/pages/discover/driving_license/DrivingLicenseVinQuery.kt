/*
 * Posts a VIN lookup to vin/query, sending the user id, the VIN from dataInfo, the image from data
 * and a source label.
 */
package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun queryVin(
    dataInfo: Map<String, Any?>,
    data: Map<String, Any?>,
    action: MutableState<String>,
): Map<String, Any?> {
    // The bill-variant label is sent only when readTypeState(action) gives 记账OCR; whatever
    // httpManager.post returns is passed back.
    return httpManager.post(
        "vin/query",
        mapOf(
            "userId" to userService.user.userId.toString(),
            "vin" to asText(dataInfo["vin"]),
            "fromType" to if (readTypeState(action) == "记账OCR") "车源账单-行驶证OCR识别" else "行驶证OCR识别",
            "img" to asText(data["img"]),
        ),
    )
}
