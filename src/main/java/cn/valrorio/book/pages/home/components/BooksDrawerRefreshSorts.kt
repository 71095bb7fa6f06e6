/*
 * Delegates to BookSortStore.refreshFromServer; any exception reaches the caller, unlike
 * loadSorts1 and loadSorts2, which fall back.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.pages.book.common.book_sort.BookSortStore
import cn.valrorio.book.pages.book.common.book_sort.BooksSortItem

/**
 * 刷新分类：从服务器拉取分类列表。
 */
internal suspend fun refreshSorts(): List<BooksSortItem> {
    return BookSortStore.refreshFromServer()
}
