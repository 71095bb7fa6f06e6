package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.asHecheList
import cn.valrorio.book.pages.book.car.heche.asHecheString
import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.book.services.responseCode

/**
 * Never throws; a failed request, non-200 code or bad data all yield an empty list.
 */
internal suspend fun fetchHecheHistory(book: MutableState<HecheBookData>): List<String> {
    return runCatching {
        val response = getHttpManager().post(
            "bill/get/hecheHistory",
            mapOf("bookId" to getBook(book).bookId),
            HttpRequestGuardOptions(hideLoading = true),
        )
        if (responseCode(response) == 200) {
            // Blank entries are dropped, so the list holds only non-blank history strings.
            asHecheList(response["data"]).mapNotNull { asHecheString(it).takeIf(String::isNotBlank) }
        } else {
            emptyList()
        }
    }.onFailure {
        logger.error("[HecheCreate] get heche history failed", it.message.orEmpty())
    }.getOrElse { emptyList() }
}
