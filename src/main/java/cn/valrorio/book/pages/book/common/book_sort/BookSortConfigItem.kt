/*
 * Pairs a type string and an id with an integer sort value.
 */
package cn.valrorio.book.pages.book.common.book_sort

internal data class BookSortConfigItem(
  val type: String,
  val id: Long,
  val sort: Int
)
