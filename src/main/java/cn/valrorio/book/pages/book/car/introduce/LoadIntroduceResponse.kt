/*
 * Fetches one book's custom introduce entry by posting the user, book id and slot index.
 */
package cn.valrorio.book.pages.book.car.introduce

import cn.valrorio.core.services.httpManager

internal suspend fun loadIntroduceResponse(
    userId: Long,
    routeState: IntroduceRouteState,
) = httpManager.post<Map<String, Any?>>(
    url = "accountBook/get/customIntroduce",
    data = mapOf(
        "userId" to userId,
        "bookId" to routeState.bookId,
        "type" to routeState.index,
    ),
)
