/*
 * Fills the create page's observed state in a fixed sequence: overview auth first, then last pay
 * type, balance visibility and pay type items. Each call starts only after the previous one
 * returns.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState

internal suspend fun loadObserverData(
    routeState: MutableState<HecheRouteState>,
    overviewAuthStore: MutableState<Boolean>,
    book: MutableState<HecheBookData>,
    lastPayType: MutableState<String>,
    showBalance: MutableState<Boolean>,
    customItems: MutableState<List<HechePayTypeItem>>,
) {
    bookCarHecheCreateCreatePageRefreshOverviewAuth(routeState, overviewAuthStore)
    // takeIf turns a blank or whitespace-only value into null, so lastPayType keeps its current
    // value rather than being cleared.
    val lptVal = bookCarHecheCreateCreatePageLoadLastPayTypeValue(book).takeIf { it.isNotBlank() }
    if (lptVal != null) { lastPayType.value = lptVal }
    bookCarHecheCreateCreatePageLoadShowBalance(book, showBalance)
    bookCarHecheCreateCreatePageLoadPayTypeItems(book, customItems)
}
