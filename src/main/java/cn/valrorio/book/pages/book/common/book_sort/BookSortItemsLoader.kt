/*
 * Loads the saved sort items, and builds the current items instead if loading throws.
 */
package cn.valrorio.book.pages.book.common.book_sort

internal suspend fun loadSortItems(): List<BooksSortItem> {
  return runCatching { BookSortStore.load() }.getOrElse {BookSortStore.buildCurrentItems()}
}
