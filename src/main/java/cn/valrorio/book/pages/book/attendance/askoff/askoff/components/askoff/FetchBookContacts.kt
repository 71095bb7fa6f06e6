/*
 * Suspends to load a book's contacts from bookService as untyped key-value maps.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import cn.valrorio.common.services.bookService

internal suspend fun fetchBookContacts(bookId: Long): List<Map<String, Any?>> {
    return bookService.getBookContacts(bookId)
}
