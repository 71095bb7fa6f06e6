/*
 * Returns bookService's overviewAuth result, keyed only by the refreshed book's id.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.common.services.bookService

suspend fun loadOverviewAuth(refreshedBook: DailyCreateBookState): Boolean {
    return bookService.overviewAuth(refreshedBook.bookId)
}
