/*
 * Returns the stored book's bookRole, or the fixed "成员" default when the book or its role is null.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import cn.valrorio.common.services.bookService

internal class BookRoleFetcher(private val currentBookId: Long) {
    suspend operator fun invoke(): String = bookService.getBookById(currentBookId)?.bookRole ?: "成员"
}
