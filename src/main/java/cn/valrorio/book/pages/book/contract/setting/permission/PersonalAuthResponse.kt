/*
 * Requests a personal authorization URL for one target user. It sends the current user's id, the
 * book's current id and a fixed android platform value.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun personalAuthResponse(
    targetUserId: Long,
    bookId: MutableLongState,
) = httpManager.post<Map<String, Any?>>(
    "contract/get/personalAuthUrl",
    mapOf(
        "userId" to userService.user.userId,
        "bookId" to bookId.longValue,
        "targetId" to targetUserId,
        "platform" to "android"
    )
)
