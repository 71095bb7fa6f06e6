/*
 * Saves the current introduce text for one book and slot by posting it with the user id.
 */
package cn.valrorio.book.pages.book.car.introduce

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

internal suspend fun saveIntroduceResponse(
    userId: Long,
    routeState: IntroduceRouteState,
    text: MutableState<String>,
) = httpManager.post<Map<String, Any?>>(
    url = "accountBook/set/customIntroduce",
    data = mapOf(
        "userId" to userId,
        "bookId" to routeState.bookId,
        "type" to routeState.index,
        "text" to text.value,
    ),
)
