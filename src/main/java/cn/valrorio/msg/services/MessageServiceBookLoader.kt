package cn.valrorio.msg.services

import cn.valrorio.common.services.bookService
import cn.valrorio.core.database.entities.BookEntity

/**
 * Returns null when the service has no book for the id; callers must handle the missing case.
 */
private suspend fun loadBookById(bookId: Long): BookEntity? {
    return bookService.getBookById(bookId)
}
