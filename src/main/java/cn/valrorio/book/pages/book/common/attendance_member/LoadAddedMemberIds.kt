package cn.valrorio.book.pages.book.common.attendance_member

import androidx.compose.runtime.MutableState

/*
 * 考勤群成员：按账本拉取已添加到本分组的成员ID集合
 *
 * @param bookId 当前账本ID
 * @param groupId 考勤群ID
 * @return 分组成员userId集合
 */
suspend fun loadAddedMemberIds(bookId: MutableState<Long>, groupId: MutableState<Long>): Set<Long> =
    requestAddedMemberIds(bookId.value, groupId.value)
