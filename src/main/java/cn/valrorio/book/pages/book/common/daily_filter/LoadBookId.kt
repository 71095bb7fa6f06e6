/*
 * Fetches the book id from bookService, suspending until it returns.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import cn.valrorio.common.services.bookService

internal suspend fun loadBookId(): Long {
    return bookService.getBookId()
}
