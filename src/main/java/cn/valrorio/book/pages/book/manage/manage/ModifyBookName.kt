/*
 * Posts a rename for the given book id together with the runtime user id and returns the server's
 * raw response map without checking it.
 */
package cn.valrorio.book.pages.book.manage.manage

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun modifyBookName(targetBookId: Long, nextName: String): Map<String, Any?> {
  return httpManager.post(
    "accountBook/modify/name",
    mapOf(
      "userId" to userService.getRuntimeUserId(),
      "bookId" to targetBookId,
      "bookName" to nextName
    )
  )
}
