/*
 * Applies a book rename locally through bookService and returns that call's Boolean result.
 */
package cn.valrorio.book.pages.book.manage.manage

import cn.valrorio.common.services.bookService

internal suspend fun syncBookName(targetBookId: Long, nextName: String): Boolean {
  return bookService.syncBookNameLocal(targetBookId, nextName)
}
