/*
 * Refreshes the page from the current label selection by rechecking overview permission, then
 * reloading cards and labels on the IO dispatcher and writing the results into the shared states.
 */
package cn.valrorio.book.pages.book.car.car_label

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BookCustomItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 根据当前已选标签刷新概览权限、自定义卡片和标签列表。
 */
suspend fun observeCarLabel(
    labelItems: MutableState<List<LabelItem>>,
   routeState: MutableState<CarLabelRouteState>,
  overviewAuthStore: MutableState<Boolean>,
    customItems: MutableState<List<BookCustomItem>>
) {
    // The selection is read before any suspension, so later changes to labelItems do not affect
    // this reload.
    val selected = labelItems.collectSelected()
    overviewAuthStore.value =
        withContext(Dispatchers.IO) {
            checkOverviewAuthFromState(routeState)
        }
    // Loading starts only after the permission check returns, so the two calls run one after the
    // other.
    val loadedItems =
        withContext(Dispatchers.IO) {
            loadSelectedItems(selected, routeState)
        }
    customItems.value = loadedItems.first
    labelItems.value = loadedItems.second
}
