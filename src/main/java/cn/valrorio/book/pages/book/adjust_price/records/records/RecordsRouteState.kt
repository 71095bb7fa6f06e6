/*
 * Module-internal route state holding an integer type that defaults to 0 and a valid flag that
 * defaults to true.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

internal data class RecordsRouteState(
  val type: Int = 0,
  val valid: Boolean = true,
)
