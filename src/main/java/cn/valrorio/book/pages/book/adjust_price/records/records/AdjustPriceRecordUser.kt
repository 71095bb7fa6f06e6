/*
 * Holds one nickname string that defaults to empty, so the no-argument constructor works.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

data class AdjustPriceRecordUser(
  val nickname: String = "",
)
