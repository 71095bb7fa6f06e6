/*
 * Refreshes the carport screen for the book currently in routeState. It first fetches and stores
 * the overview permission, then loads the item list, then hands that list to
 * carportScreenApplyLoadedItems together with the states it updates. Both lookups run on
 * Dispatchers.IO, and each state write happens after withContext returns, back on the caller's
 * context.
 */
package cn.valrorio.book.pages.book.car.carport

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BookCustomItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取车型页的账本数据。
 */
private class ObserveCarportState(
    private val routeState: MutableState<CarportRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val customItems: MutableState<List<BookCustomItem>>,
    private val currentItemId: MutableState<Long>,
    private val currentItem: MutableState<String>,
    private val searchText: MutableState<String>
) {
    suspend operator fun invoke() {
        // The permission is stored before the item lookup starts, because the two withContext
        // calls run one after the other.
        overviewAuthStore.value = withContext(Dispatchers.IO) {
            CheckOverviewAuthFromState(routeState).invoke()
        }
        val loadedItems = withContext(Dispatchers.IO) {
            ObserverLoadedItems(routeState).invoke()
        }
        // The selection and search states are passed through unchanged, and
        // carportScreenApplyLoadedItems decides how they react to the new list.
        carportScreenApplyLoadedItems(
            customItems = customItems,
            currentItemId = currentItemId,
            currentItem = currentItem,
            searchText = searchText,
            loadedItems = loadedItems
        )
    }
}
