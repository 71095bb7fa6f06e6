/*
 * Fetches the current book and returns its bookId through asLong, passing null when there is no
 * book.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

import cn.valrorio.common.services.bookService

internal suspend fun currentBookIdAsLong(): Long {
    val book = bookService.getCurrentBook()
    return book?.bookId.asLong()
}
