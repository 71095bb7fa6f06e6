/*
 * Fetches the stored book entity for a book id.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import cn.valrorio.common.services.bookService
import cn.valrorio.core.database.entities.BookEntity

/**
 * The result is nullable, so callers must handle a missing book.
 */
internal suspend fun investmentPageContentStoredBook(currentBookId: Long): BookEntity? = bookService.getBookById(currentBookId)
