/*
 * Immutable pair of a bookset id and name, defaulting to 0 and empty.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class SaleDailyLinkedBookset(
  val bsId: Long = 0,
  val booksetName: String = "",
)
