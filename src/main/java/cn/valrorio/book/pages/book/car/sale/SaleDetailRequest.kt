/*
 * Posts to the bill items endpoint with the current user's id and the bill and book ids read from
 * the states, returning the response map.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun saleDetailRequest(
    billIdState: MutableState<Long>,
    bookIdState: MutableState<Long>
): Map<String, Any?> {
    return httpManager.post(
        "bill/get/items",
        mapOf(
            "userId" to userService.user.userId,
            "billId" to billIdState.value,
            "bookId" to bookIdState.value
        )
    )
}
