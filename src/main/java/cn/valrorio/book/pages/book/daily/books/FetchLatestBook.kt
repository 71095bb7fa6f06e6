/*
 * Refreshes a book's permissions through bookService and returns the resulting Book.
 */
package cn.valrorio.book.pages.book.daily.books

import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService

internal suspend fun fetchLatestBook(item: DailyBookItem): Book =
    bookService.refreshBookPermissions(item.bookId)
