/*
 * Posts a decision on one askoff record to the handle endpoint.
 */
package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * Reads id and remarks from the state's value at call time, takes userId from userService, and
 * sends result unchanged.
 */
suspend fun askoffHandleRequest(result: String, askoffState: MutableState<AskoffInfo>) = httpManager.post(
    "attendance/handle/askoff",
    mapOf(
        "id" to askoffState.value.id,
        "userId" to userService.user.userId,
        "remarks" to askoffState.value.remarks,
        "result" to result
    )
)
