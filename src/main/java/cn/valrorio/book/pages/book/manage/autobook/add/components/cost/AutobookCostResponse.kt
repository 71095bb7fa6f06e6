/*
 * Posts the next cost entry, the current user's ID and the book ID to the given route and returns
 * the response map.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun fetchAutobookCostResponse(
  route: String,
  next: AutobookCostData,
  bookId: MutableState<Long>
): Map<String, Any?> {
  val params = mapOf(
    "item" to next.toPayloadMap(),
    "userId" to userService.user.userId,
    "bookId" to bookId.value
  )
  return httpManager.post(route, params)
}
