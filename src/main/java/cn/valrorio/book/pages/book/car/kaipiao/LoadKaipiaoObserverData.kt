/*
 * Calls refreshOverviewAuth and then loadCustomItems, one after the other, so loading starts only
 * after the refresh returns, and an exception thrown by the refresh stops the loading from
 * running.
 */
package cn.valrorio.book.pages.book.car.kaipiao

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal suspend fun loadKaipiaoObserverData(
    routeState: MutableState<KaipiaoRouteState>,
    overviewAuthStore: MutableState<Boolean>,
    book: MutableState<KaipiaoBookData>,
    logger: Logger,
    customItems: MutableState<List<KaipiaoItem>>,
    curItemId: MutableState<Long>,
    curItem: MutableState<String>,
    searchText: MutableState<String>
) {
    refreshOverviewAuth(routeState, overviewAuthStore, book)
    loadCustomItems(logger, book, customItems, curItemId, curItem, searchText)
}
