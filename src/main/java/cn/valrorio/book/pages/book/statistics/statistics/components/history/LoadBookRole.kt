/*
 * Fetches the book by id and returns its bookRole, falling back to a fixed default role.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.common.services.bookService

/** 加载当前账本的成员角色，查不到时默认为"成员" */
internal suspend fun loadBookRole(bookId: Long): String {
	val book = bookService.getBookById(bookId)
	return book?.bookRole ?: "成员"
}
