/*
 * Asks the server for the attendance settings of one group in the current book as the logged-in
 * user, and returns the raw reply map.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.setting

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun openGroupResponse(
    group: SettingAttendanceGroupItem,
    currentBook: MutableState<Book>
): Map<String, Any?> {
    // Only groupId is taken from the group.
    return httpManager.post(
        "attendance/get/setting",
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to currentBook.value.bookId,
            "groupId" to group.groupId
        )
    )
}
