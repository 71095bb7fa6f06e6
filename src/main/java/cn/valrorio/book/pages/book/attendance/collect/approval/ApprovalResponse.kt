/*
 * Posts the item's approval id, with the current user's id and book id, to the attendance approval
 * endpoint and returns the decoded response map.
 */
package cn.valrorio.book.pages.book.attendance.collect.approval

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.UserInfo
import cn.valrorio.core.services.getHttpManager

@Suppress("ktlint:standard:statement-wrapping")
internal suspend fun fetchApprovalResponse(
    item: CollectApprovalStatisticItem,
    userDelegate: MutableState<UserInfo>,
    currentBookDelegate: MutableState<Book>,
): Map<String, Any?> {
    // The user and book ids are read through their state holders each time a request is built.
    return getHttpManager().post(
        "attendance/get/approval", mapOf(
        "userId" to userOf(userDelegate).userId, "id" to item.approvalId,
        "bookId" to currentBookOf(currentBookDelegate).bookId))
}
