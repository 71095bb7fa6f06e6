/*
 * Requests one page of ten clues, filtered by brand, series, city and search text. In my-clue mode
 * the user id is also sent as myId; otherwise myId is 0.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import cn.valrorio.core.services.httpManager

/**
 * nextPage is sent as currentPage unchanged. A null brand sends empty strings for both the brand
 * and series fields.
 */
internal suspend fun fetchClues(
    currentUserId: Long,
    isMyClue: Boolean,
    brand: ClueBrandUi?,
    requestParams: ClueParamsUi,
    nextPage: Int
) = httpManager.post<Map<String, Any?>>(
    url = "citywide/get/clues",
    data = mapOf(
        "userId" to currentUserId,
        "myId" to if (isMyClue) currentUserId else 0L,
        "pinpaiId" to (brand?.carBrandId ?: ""),
        "chexiId" to (brand?.carSeriesId ?: ""),
        // "全国" (nationwide) sends no city filter
        "city" to if (requestParams.location != "全国") requestParams.location else "",
        "search" to requestParams.search,
        "currentPage" to nextPage,
        "pageSize" to 10
    )
)
