/*
 * Sends the delete request for one heche entry together with the bill, user and book ids, and
 * returns the decoded response map. Any exception is logged and flags networkError, then yields
 * null.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.core.services.getHttpManager
import kotlin.jvm.internal.Ref
import cn.valrorio.book.pages.book.car.detection.currentUserId

internal suspend fun deleteHecheResponse(
    routeState: MutableState<HecheRouteState>,
    heche: MutableState<HecheEntry>,
    book: MutableState<HecheBookData>,
    networkError: Ref.BooleanRef,
): Map<String, Any?>? {
    return runCatching {
        getHttpManager().post<Map<String, Any?>>(
            "bill/delete/heche",
            mapOf(
                "billId" to getRoute(routeState).billId,
                "hecheList" to listOf(getHecheEntry(heche).hecheId),
                "userId" to currentUserId(),
                "bookId" to getBook(book).bookId,
            ),
        )
    }.onFailure {
        networkError.element = true
        logger.error("[HecheCreate] delete failed", it.message.orEmpty())
    }.getOrNull()
}
