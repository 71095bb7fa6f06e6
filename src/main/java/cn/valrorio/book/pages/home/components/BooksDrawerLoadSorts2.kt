/*
 * Loads the sort items from BookSortStore; on any failure other than cancellation it falls back to
 * the store's current items.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.pages.book.common.book_sort.BookSortStore
import cn.valrorio.book.pages.book.common.book_sort.BooksSortItem

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadSorts2(): List<BooksSortItem> {
    return try {
        BookSortStore.load()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being swallowed by the
        // catch-all below.
        throw e
    } catch (_: Exception) {
        // Any other exception yields the current items instead of propagating.
        BookSortStore.buildCurrentItems()
    }
}
