/*
 * Posts a delete request for the book currently held in the given state, tagged with the runtime
 * user id, and returns the raw response map.
 */
package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

private suspend fun doDeleteBookResponse(bookState: MutableState<Book>): Map<String, Any?> {
  return httpManager.post(
    "accountBook/delete/book",
    mapOf(
      "userId" to userService.getRuntimeUserId(),
      "bookId" to bookState.value.bookId
    )
  )
}
