/*
 * Forwards one member's toggle, with the page's shared states, to handleToggleMember.
 */
package cn.valrorio.book.pages.book.attendance.permission

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

/**
 * 切换单个考勤成员。
 */
internal suspend fun toggleMember(
    item: AttendancePermissionMember,
    logger: Logger,
    pageType: MutableState<String>,
    members: MutableState<List<AttendancePermissionMember>>,
    currentBook: MutableState<Book>,
    groupId: MutableState<Long>,
) {
    // The member is passed last here but comes first above, so keep the argument order in step
    // with handleToggleMember.
    handleToggleMember(logger, pageType, members, currentBook, groupId, item)
}
