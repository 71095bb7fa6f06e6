/*
 * Sends one POST asking to link or unlink a target book to the book currently held in state, for
 * the runtime user, and returns the response map.
 */
package cn.valrorio.book.pages.book.manage.links

import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun toggleLinkResponse(
  bookId: Long,
  shouldLink: Boolean,
  currentBookId: MutableLongState
): Map<String, Any> = httpManager.post(
    "accountBook/set/links",
    mapOf(
        "userId" to userService.runtimeUserId,
        "bookId" to currentBookId.longValue,
        "targetId" to bookId,
        "isLink" to shouldLink,
    ),
)
