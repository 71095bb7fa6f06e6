/*
 * Suspends while the book service returns its overviewAuth flag for this book's id.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.common.services.bookService

internal suspend fun overviewAuthDeferred(
    book: DailyCreateBookState
): Boolean = bookService.overviewAuth(book.bookId)
