/*
 * Gets the current book's id from bookService, and gives 0 when there is no current book.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

import cn.valrorio.common.services.bookService

internal suspend fun currentBookId(): Long {
    val book = bookService.getCurrentBook()
    return book?.bookId ?: 0
}
