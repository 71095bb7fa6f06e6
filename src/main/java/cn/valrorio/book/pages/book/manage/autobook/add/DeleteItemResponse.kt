package cn.valrorio.book.pages.book.manage.autobook.add

import androidx.compose.runtime.MutableLongState

import cn.valrorio.core.services.httpManager

/**
 * Reads the book id from the Compose state at call time, so a delete sends whichever book is
 * current when it runs.
 */
suspend fun deleteItemResponse(
    delId: String,
    userId: Long,
    bookId: MutableLongState
): Map<String, Any?> {
    return httpManager.post(
        "autobook/delItem", mapOf(
            "id" to delId,
            "userId" to userId,
            "bookId" to bookId.longValue
        )
    )
}
