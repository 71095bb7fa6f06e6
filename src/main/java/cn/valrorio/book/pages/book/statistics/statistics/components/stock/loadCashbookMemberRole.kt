/*
 * Looks up the book by id and returns its role, or "成员" when the book or its role is null.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import cn.valrorio.common.services.bookService

suspend fun loadCashbookMemberRole(bookId: Long): String {
    val book = bookService.getBookById(bookId)
    return book?.bookRole ?: "成员"
}
