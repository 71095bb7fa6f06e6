/*
 * Ends a save by clearing the page's return state and, outside book mode, firing a sticky shop tab
 * event before going back.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.EventUtil

private suspend fun submitSaveAction(
    routeState: AdjustPriceRouteState,
    returnStateKey: String,
    currentShop: MutableState<Shop?>,
    latestOnBack: State<() -> Unit>
) {
    clearReturnState(returnStateKey)
    if (!routeState.isBook) {
        val tabShop = currentShop.value
        EventUtil.fireSticky(
            "shop.onTab",
            mapOf(
                "source" to "adjust_price",
                "storeId" to tabShop?.storeId.orZero(routeState.storeId),
                "token" to System.nanoTime()
            )
        )
    }
    // Read through State, so the newest back callback runs.
    latestOnBack.value.invoke()
}
