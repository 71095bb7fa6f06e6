/*
 * Loads the carport items for whichever book routeState holds at call time; ObserveCarportState
 * runs it on Dispatchers.IO after the permission check.
 */
package cn.valrorio.book.pages.book.car.carport

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BookCustomItem

/** 读取账本车型列表。 */
internal class ObserverLoadedItems(
    private val routeState: MutableState<CarportRouteState>
) {
    suspend operator fun invoke(): List<BookCustomItem> {
        return loadCarportItems(routeState.value.book.bookId)
    }
}
