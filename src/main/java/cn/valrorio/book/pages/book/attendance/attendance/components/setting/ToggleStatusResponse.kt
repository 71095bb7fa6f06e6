/*
 * Requests an attendance status change for the current book as the logged-in user; the body holds
 * only the user and book ids and no target value.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.setting

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun toggleStatusResponse(currentBook: MutableState<Book>): Map<String, Any?> {
    return httpManager.post(
        "attendance/modify/status",
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to currentBook.value.bookId
        )
    )
}
