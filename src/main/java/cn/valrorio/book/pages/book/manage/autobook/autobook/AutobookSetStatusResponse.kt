/*
 * Suspending POST to "autobook/setStatus" that sends the user id, the requested open flag and the
 * book id. The book id is read from bookIdState at call time, and the function returns the
 * response map.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

import androidx.compose.runtime.MutableLongState
import cn.valrorio.core.services.httpManager

internal suspend fun autobookSetStatusResponse(
    userId: Long,
    nextOpen: Boolean,
    bookIdState: MutableLongState
): Map<String, Any?> = httpManager.post(
    "autobook/setStatus",
    mapOf("userId" to userId, "bookId" to bookIdState.longValue, "open" to nextOpen)
)
