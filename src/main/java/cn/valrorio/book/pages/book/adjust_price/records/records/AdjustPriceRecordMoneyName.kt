/*
 * Wraps a single name string that defaults to empty, so no arguments are needed.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

data class AdjustPriceRecordMoneyName(
  val name: String = "",
)
