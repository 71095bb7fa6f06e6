/*
 * Passes auths and the current route state to refreshAuthAndPermission, then stores the returned
 * state back through updateSelectRouteState.
 */
package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.runtime.MutableState

private suspend fun observeRouteState(
    routeState: MutableState<SelectRouteState>,
    auths: MutableState<List<Int>>
) {
    updateSelectRouteState(
        routeState = routeState,
        state = refreshAuthAndPermission(auths, selectRouteState(routeState))
    )
}
