/*
 * Posts the runtime user id, the next bookset id and the book id to the link-bookset endpoint and
 * returns the reply decoded as a map.
 */
package cn.valrorio.book.pages.book.manage.linkbookset

import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * bookId.longValue is read when the call runs, not when the request is built.
 */
private suspend fun requestLinkbookset(nextBsId: Long, bookId: MutableLongState) =
    httpManager.post<Map<String, Any?>>("finance/bookset/linkbookset", mapOf("uid" to userService.runtimeUserId, "bsId" to nextBsId, "bookId" to bookId.longValue))
