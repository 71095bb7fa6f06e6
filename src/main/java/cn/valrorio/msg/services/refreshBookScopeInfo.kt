/*
 * Passes the given book ID to bookService to refresh current book info.
 */
package cn.valrorio.msg.services

import cn.valrorio.common.services.bookService

//更新账本信息
suspend fun refreshBookScopeInfo(nextBookId: Long) {
    bookService.refreshCurrentBookInfo(nextBookId)
}
