/*
 * Returns the current book's id, or 0 when no book is current.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

import cn.valrorio.common.services.bookService

suspend fun currentBookId(): Long {
    val currentBook = bookService.getCurrentBook()

    return currentBook?.bookId ?: 0L
}
