/*
 * Delegates to bookService.refreshCurrentBookInfo with the given ID, returning nothing.
 */
package cn.valrorio.msg.services

import cn.valrorio.common.services.bookService

//加入账本后，同步账本的最新信息
suspend fun refreshJoinedBookInfo(bookId: Long) {
    bookService.refreshCurrentBookInfo(bookId)
}
