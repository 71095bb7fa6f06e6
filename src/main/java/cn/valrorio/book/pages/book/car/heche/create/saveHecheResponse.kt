/*
 * Posts one prepared heche entry, converted with toPlainMap, along with the bill, user and book
 * ids. The call returns the response map. If the call throws, it logs the error, sets networkError
 * and returns null, the same contract deleteHecheResponse follows.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.toPlainMap
import cn.valrorio.core.services.getHttpManager
import kotlin.jvm.internal.Ref
import cn.valrorio.book.pages.book.car.detection.currentUserId

internal suspend fun saveHecheResponse(
    prepared: HecheEntry,
    routeState: MutableState<HecheRouteState>,
    book: MutableState<HecheBookData>,
    networkError: Ref.BooleanRef,
): Map<String, Any?>? {
    return runCatching {
        // Create mode picks the add endpoint and any other route picks modify, while billId is
        // sent in both cases.
        val path = if (getRoute(routeState).isCreate) "bill/add/heche" else "bill/modify/heche"
        getHttpManager().post<Map<String, Any?>>(
            path,
            mapOf(
                "billId" to getRoute(routeState).billId,
                "hecheList" to listOf(prepared.toPlainMap()),
                "userId" to currentUserId(),
                "bookId" to getBook(book).bookId,
            ),
        )
    }.onFailure {
        networkError.element = true
        logger.error("[HecheCreate] save failed", it.message.orEmpty())
    }.getOrNull()
}
