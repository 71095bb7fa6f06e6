/*
 * Refreshes overview auth, then loads custom items, one after the other in the caller's coroutine,
 * so loading begins only after the refresh returns; both steps receive the route and book state.
 */
package cn.valrorio.book.pages.book.car.guarantee

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

private suspend fun refreshAndLoadCustomItems(
    routeState: MutableState<GuaranteeRouteState>,
    overviewAuthStore: MutableState<Boolean?>,
    book: MutableState<GuaranteeBookData?>,
    logger: Logger,
    customItems: MutableState<List<GuaranteeItem>>,
    curItemId: MutableState<Long>,
    curItem: MutableState<String?>,
    searchText: MutableState<String>,
) {
    refreshOverviewAuth(routeState, overviewAuthStore, book)
    loadCustomItems(logger, book, customItems, curItemId, curItem, routeState, searchText)
}
