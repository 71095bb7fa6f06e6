/*
 * Sends an approval request for a check on the currently shown day. It posts the record's date,
 * the given subject and type, the current user id and the current book id to the approval
 * endpoint.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun patchClickResponse(
    checkSubject: String,
    type: String,
    records: MutableState<DayRecords>
): Map<String, Any> {
    // Only reads records; the caller gets back the decoded response map and must apply any state
    // changes itself.
    return httpManager.post(
        "attendance/check/approval",
        mapOf(
            "date" to records.value.date,
            "subject" to checkSubject,
            "type" to type,
            "userId" to userService.user.userId,
            "bookId" to bookManagerService.book.bookId
        )
    )
}
