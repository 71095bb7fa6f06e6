/*
 * One payment type choice; hasBalance is stored apart from the balance amount.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

internal data class AutobookPayTypeItem(
  val id: Long = 0,
  val itemName: String = "",
  val balance: Double = 0.0,
  val hasBalance: Boolean = false
)
