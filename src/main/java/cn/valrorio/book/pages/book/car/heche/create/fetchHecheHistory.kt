/*
 * Loads the book's heche history as a list of strings. A non-200 code or a thrown request both
 * give an empty list, and the exception is logged, so callers never receive a failure.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.asHecheList
import cn.valrorio.book.pages.book.car.heche.asHecheString
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.book.services.responseCode

internal suspend fun fetchHecheHistory(book: MutableState<HecheBookData>): List<String> {
    return runCatching {
        val response = getHttpManager().post<Map<String, Any?>>(
            "bill/get/hecheHistory",
            mapOf("bookId" to getBook(book).bookId),
        )
        if (responseCode(response) == 200) {
            // Entries whose asHecheString result is blank are dropped from the list.
            response["data"].asHecheList().mapNotNull { it.asHecheString().takeIf(String::isNotBlank) }
        } else {
            emptyList()
        }
    }.onFailure {
        logger.error("[HecheCreate] get heche history failed", it.message.orEmpty())
    }.getOrElse { emptyList() }
}
