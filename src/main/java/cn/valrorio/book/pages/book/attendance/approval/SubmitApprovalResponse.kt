/*
 * Posts a result for one approval node to the server and returns the response map.
 */
package cn.valrorio.book.pages.book.attendance.approval

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager

suspend fun submitApprovalResponse(
    nextResult: String?,
    approval: MutableState<ApprovalNode>
): Map<String, Any> {
    // The user id and node id are read when the call runs, and a null nextResult goes into the map
    // unchanged.
    return getHttpManager().post(
        url = "attendance/handle/approval",
        data = mapOf(
            "userId" to getUserService().user.userId,
            "id" to approval.value.id,
            "result" to nextResult
        )
    )
}
