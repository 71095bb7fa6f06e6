/*
 * Sends a request to add an attendance group with the given name to the current book as the
 * logged-in user, and returns the server's reply map as is.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.setting

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun addGroupResponse(name: String, currentBook: MutableState<Book>): Map<String, Any?> {
    return httpManager.post(
        "attendance/group/add",
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to currentBook.value.bookId,
            "name" to name
        )
    )
}
