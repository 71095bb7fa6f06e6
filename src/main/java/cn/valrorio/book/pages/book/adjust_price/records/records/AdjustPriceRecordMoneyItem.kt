/*
 * Holds a name plus a nested money-name value, and every field defaults to empty.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

data class AdjustPriceRecordMoneyItem(
  val name: String = "",
  val allMoney: AdjustPriceRecordMoneyName = AdjustPriceRecordMoneyName(),
)
