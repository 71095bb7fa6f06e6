/*
 * Reads the current book's id from the book service and converts it with asLong().
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

import cn.valrorio.common.services.bookService

private suspend fun currentBookId(): Long {
    return bookService.getCurrentBook()?.bookId.asLong()
}
