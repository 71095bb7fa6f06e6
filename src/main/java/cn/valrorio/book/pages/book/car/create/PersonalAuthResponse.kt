/*
 * Posts the user and book ids to the personal authorization endpoint and returns the reply as a
 * string-keyed map.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.core.services.httpManager

internal typealias PersonalAuthResponse = Map<String, Any?>

/**
 * Each request also sends free as true and platform as android.
 */
internal suspend fun fetchPersonalAuthResponse(userId: Long, bookId: Long): PersonalAuthResponse {
    return httpManager.post(
        url = "contract/get/personalAuth2Url",
        data = mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "free" to true,
            "platform" to "android",
        ),
    )
}
