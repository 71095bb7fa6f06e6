/*
 * Loads the contacts of one book by passing its id to bookContactService and returning that list
 * unchanged.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService

/*
    取联系人列表
 */
internal suspend fun fetchContacts(bookId: Long): List<BookServiceBookContact> {
    return bookContactService.getContacts(bookId)
}
