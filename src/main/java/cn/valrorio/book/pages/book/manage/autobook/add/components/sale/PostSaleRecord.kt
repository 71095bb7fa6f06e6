/*
 * Builds a payload from one sale item, the current user id and the book id, posts it to the route,
 * and returns the response map.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun postSaleRecord(route: String, next: AutobookSaleData, bookId: MutableState<Long>): Map<String, Any?> {
  // The book id is read from the state at call time.
  val payload = mapOf(
    "item" to next.toPayloadMap(),
    "userId" to userService.user.userId,
    "bookId" to bookId.value,
  )
  return httpManager.post(route, payload)
}
