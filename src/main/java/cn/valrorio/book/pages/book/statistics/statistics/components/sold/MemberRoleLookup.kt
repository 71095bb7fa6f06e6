/*
 * Looks up one book by id through the suspending bookService call, and InitialLoad runs it on the
 * IO dispatcher.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import cn.valrorio.common.services.bookService

/**
 * MemberRoleLookup — 读取指定账本中当前用户的角色。
 * 账本不存在或没有角色时返回 "成员"。
 */
class MemberRoleLookup(private val bookId: Long) {
    suspend operator fun invoke(): String =
        bookService.getBookById(bookId)?.bookRole ?: "成员"
}
