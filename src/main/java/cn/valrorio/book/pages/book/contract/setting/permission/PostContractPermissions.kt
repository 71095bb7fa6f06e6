/*
 * Posts a book's contract permission targets with the id of userService's user and returns the
 * server's response map.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun postContractPermissions(
    currentBookId: Long,
    targets: List<Map<String, Any>>,
    contractTypeState: MutableState<String>,
    versionState: MutableState<String>,
): Map<String, Any?> {
    // Both states are read once, when the request is built, so later changes to them do not alter
    // this request.
    return httpManager.post("contract/set/permissions", mapOf(
        "userId" to userService.user.userId,
        "bookId" to currentBookId,
        "targets" to targets,
        "contract" to contractTypeState.value,
        "version" to versionState.value,
    ))
}
