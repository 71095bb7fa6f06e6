/*
 * Posts a seal-approval request for the given targets. It sends the current user's id along with
 * the book id and contract type, both read from their states at call time.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun authSealResponse(
    targets: List<Long>,
    bookId: MutableLongState,
    contractType: MutableState<String>,
) = httpManager.post<Map<String, Any?>>(
    "contract/approval/seal",
    mapOf(
        "userId" to userService.user.userId,
        "bookId" to bookId.longValue,
        "targets" to targets,
        "type" to contractType.value
    )
)
