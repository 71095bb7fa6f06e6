/*
 * Fetches contacts for the given book id by delegating directly to the book contact service.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService

internal suspend fun loadContacts(currentBookId: Long): List<BookServiceBookContact> {
    return bookContactService.getContacts(currentBookId)
}
