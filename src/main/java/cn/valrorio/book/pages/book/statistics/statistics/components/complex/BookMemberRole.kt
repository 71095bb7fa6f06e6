/*
 * Fetches the book by id and returns its role, defaulting to "成员" when no role is found.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.common.services.bookService

/**
 * 加载当前账本成员角色。
 */
internal suspend fun loadBookMemberRole(bookId: Long): String {
  return bookService.getBookById(bookId)?.bookRole ?: "成员"
}
