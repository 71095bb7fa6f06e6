/*
 * Sends customer-permission requests for an account book through httpManager.post, decoding each
 * reply as Map<String, Any?>. Two of the calls read the book id from a MutableLongState at call
 * time, so they pick up whatever book is current.
 */
package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * Sends the chosen user from result as "approver" for targetId within currentBookId.
 */
internal suspend fun requestApprover(
    targetId: Long,
    currentBookId: Long,
    result: ApproverSelectionResult,
) = httpManager.post<Map<String, Any?>>(
    "accountBook/set/customer/approver",
    mapOf(
        "userId" to targetId,
        "bookId" to currentBookId,
        "approver" to result.userId,
    ),
)

/**
 * Here userId is the signed-in user from userService, not a target user.
 */
internal suspend fun requestGlobalStatus(
    api: String,
    bookIdState: MutableLongState,
) = httpManager.post<Map<String, Any?>>(
    api,
    mapOf(
        "userId" to userService.user.userId,
        "bookId" to bookIdState.longValue,
    ),
)

/**
 * The endpoint comes from key.api, so each permission key maps to its own call.
 */
internal suspend fun requestPermission(
    key: CustomerPermissionKey,
    targetId: Long,
    bookIdState: MutableLongState,
) = httpManager.post<Map<String, Any?>>(
    key.api,
    mapOf(
        "userId" to targetId,
        "bookId" to bookIdState.longValue,
    ),
)
