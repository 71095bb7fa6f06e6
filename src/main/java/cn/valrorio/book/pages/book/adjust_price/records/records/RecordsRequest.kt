/*
 * Module-internal request parameters for user, book and store ids, each defaulting to 0.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

internal data class RecordsRequest(
  val userId: Long = 0,
  val bookId: Long = 0,
  val storeId: Long = 0,
)
