/*
 * Posts a new status for one record, tagged with the current user and book ids, and returns the
 * response map.
 */
package cn.valrorio.book.pages.book.attendance.approval

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager

suspend fun submitModifyResponse(nextResult: String?, record: MutableState<ApprovalRecord>): Map<String, Any> {
    // The record's id and type come from the state's current value when the call runs, and status
    // may be null.
    return getHttpManager().post("attendance/modify/clockStatus", mapOf(
        "userId" to getUserService().user.userId,
        "bookId" to getBookService().bookId,
        "id" to record.value.id,
        "status" to nextResult,
        "type" to record.value.type
    ))
}
