/*
 * Fetches a book's first-page tips using a request's type and two status filters; any failure
 * returns a default TipsInfo instead.
 */
package cn.valrorio.book.pages.book.tips

import cn.valrorio.book.pages.book.tips.components.fetchTipsTabFirstPageData
import cn.valrorio.common.models.TipsInfo

suspend fun fetchTipsInfo(
    currentBookId: Long,
    request: TipsTabCountRequest,
): TipsInfo = runCatching {
    // runCatching also catches coroutine cancellation.
    fetchTipsTabFirstPageData(
        currentBookId = currentBookId,
        status = request.status,
        status2 = request.status2,
        type = request.type,
    )
}.getOrDefault(TipsInfo())
