/*
 * Posts the user, book and bill ids to the cancel tip car endpoint and discards the response map.
 */
package cn.valrorio.book.services

import cn.valrorio.core.services.httpManager

internal suspend fun AlarmService.cancelTipCar(userId: Long, bookId: Long, billId: Long) {
    // Any thrown error is caught and only logged with its message, so callers never receive an
    // exception.
    runCatching {
        httpManager.post<Map<String, Any?>>(
            "bill/cancel/tip/car",
            mapOf("userId" to userId, "bookId" to bookId, "billId" to billId)
        )
    }.onFailure {
        logger.warn("[AlarmService] cancel tip car error", it.message)
    }
}
