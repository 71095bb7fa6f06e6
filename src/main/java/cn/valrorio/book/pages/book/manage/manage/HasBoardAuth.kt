/*
 * Passes the bookId currently in the state to the permission service's getBoardAuth and returns
 * its Boolean as is.
 */
package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookPermissionService
import cn.valrorio.common.models.Book

private suspend fun hasBoardAuth(
  permissionService: BookPermissionService,
  bookState: MutableState<Book>
): Boolean {
  return permissionService.getBoardAuth(bookState.value.bookId)
}
