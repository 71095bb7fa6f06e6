package cn.valrorio.book.pages.book.common.attendance_member

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService

/*
 * 考勤群成员：按账本拉取联系人列表
 *
 * @param bookId 当前账本ID
 * @return 联系人列表
 */
suspend fun loadContacts(bookId: MutableState<Long>): List<BookServiceBookContact> =
    bookContactService.getContacts(bookId.value)
