/*
 * Copies the book manager service's current book into the page's currentBook state, then reloads
 * the member list for that book.
 */
package cn.valrorio.book.pages.book.attendance.permission

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.core.utils.Logger

/**
 * 用账本服务中的当前账本刷新页面状态，并重新加载成员。
 */
internal suspend fun cancelBookListener(
    currentBook: MutableState<Book>,
    logger: Logger,
    groupId: MutableState<Long>,
    members: MutableState<List<AttendancePermissionMember>>,
) {
    setCurrentBook(
        currentBook,
        getBookManagerService().getBook().copy()
    )
    // Runs after setCurrentBook, so getMembers receives state already holding the refreshed book.
    getMembers(logger, currentBook, groupId, members)
}
