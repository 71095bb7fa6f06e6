/*
 * Reloads the stored book sort items into Compose state and then stamps a reload token.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.common.book_sort.BookSortStore
import cn.valrorio.book.pages.book.common.book_sort.BooksSortItem

private class LoadSortedItemsAction(
    private val sortedItems: MutableState<List<BooksSortItem>>,
    private val sortReloadToken: MutableState<Long>,
) {
    suspend fun execute() {
        val items = BookSortStore.load()
        // The list is written before the token, so a reader triggered by the new token reads the
        // new list.
        sortedItems.value = items
        // Bump the token so observers know the sort order was reloaded
        sortReloadToken.value = System.currentTimeMillis()
    }
}
