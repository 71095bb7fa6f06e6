/*
 * Fetches custom items from the book items service for the current book and for the car type that
 * carTypeByType derives from the page type. The page state is read once, when the call starts.
 */
package cn.valrorio.book.pages.book.car.detection.items

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.book.services.getBookItemsService

internal suspend fun loadCustomItems(
    isZhongyunchuang: Boolean,
    state: MutableState<ItemsPageState>
): List<BookCustomItem> {
    return getBookItemsService().getItems(
        state.value.book.bookId,
        carTypeByType(state.value.type, isZhongyunchuang),
        "",
        "",
        true
    )
}
