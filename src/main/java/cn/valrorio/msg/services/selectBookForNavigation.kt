/*
 * Selects the book only if bookService finds it.
 */
package cn.valrorio.msg.services

import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService

//设置当前账本
suspend fun selectBookForNavigation(bookId: Long) {
    // An unknown ID skips selectBook entirely.
    if (bookService.getBookById(bookId) != null) {
        bookManagerService.selectBook(bookId)
    }
}
