/*
 * Fetches the current book from bookService and converts its bookId to Long through asLong.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

import cn.valrorio.common.services.bookService

private suspend fun currentBookIdAsLong(): Long = bookService.getCurrentBook()?.bookId.asLong()
