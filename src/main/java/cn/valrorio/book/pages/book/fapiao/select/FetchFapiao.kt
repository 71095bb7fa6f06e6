/*
 * Posts to the fapiao endpoint with the current user's id, the bookId and billId read from the
 * route state, and the caller's type, returning the response map.
 */
package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

private suspend fun fetchFapiao(type: Int, routeState: MutableState<SelectRouteState>): Map<String, Any?> {
    return httpManager.post(
        "book/fapiao/getFapiao",
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to selectRouteState(routeState).book.bookId,
            "billId" to selectRouteState(routeState).bill.billId,
            "type" to type
        )
    )
}
