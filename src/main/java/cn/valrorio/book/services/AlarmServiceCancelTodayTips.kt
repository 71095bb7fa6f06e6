/*
 * Posts the user and book ids with a key to the cancel tips endpoint and discards the response.
 */
package cn.valrorio.book.services

import cn.valrorio.core.services.httpManager

internal suspend fun AlarmService.cancelTodayTips(userId: Long, bookId: Long, key: String) {
    // A failed request is caught and logged as a warning, so the call still returns normally.
    runCatching {
        httpManager.post<Map<String, Any?>>(
            "bill/cancel/tips",
            mapOf("userId" to userId, "bookId" to bookId, "key" to key)
        )
    }.onFailure {
        logger.warn("[AlarmService] cancel today tips error", it.message)
    }
}
