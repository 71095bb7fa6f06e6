/*
 * Posts the share link's href from a PuzzleState to the qrcode endpoint, with the size fixed at
 * 250, and returns the response as an untyped map for the caller to read.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import cn.valrorio.core.services.httpManager

internal suspend fun fetchQrcodeResponse(parsed: PuzzleState): Map<String, Any?> {
    return httpManager.post<Map<String, Any?>>(
        url = "other/make/qrcode", data = mapOf(
            "text" to parsed.shareData.href,
            "logo" to "",
            "size" to 250,
        )
    )
}
