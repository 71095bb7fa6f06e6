/*
 * Reads bookService.bookId directly, with none of the null-to-0 fallback that currentBookId has.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

import cn.valrorio.common.services.bookService

internal fun serviceBookId(): Long = bookService.bookId
