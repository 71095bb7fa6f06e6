/*
 * Posts a video custom background URL for the page's source car to stores/save/customBg and
 * returns the decoded map response, which may be null.
 */
package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.core.services.httpManager

internal suspend fun saveVideoCustomBgResponse(
    userId: Long,
    pageData: ShareCarPageData,
    normalizedBgUrl: String,
): Map<String, Any?>? {
    return httpManager.post<Map<String, Any?>>(
        "stores/save/customBg",
        mapOf(
            "userId" to userId,
            "sbId" to pageData.sourceCar.sbId,
            "type" to 0,
            "bg" to normalizedBgUrl,
            "duration" to 0,
            "width" to 0,
            "height" to 0,
        ),
    )
}
