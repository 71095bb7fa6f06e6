/*
 * Immutable book record with an id, role text and two flags, all defaulted so a no-argument
 * instance is valid.
 */
package cn.valrorio.book.pages.book.daily.create.components

@Suppress("unused")
data class SaleDailyCreateBook(
  val bookId: Long = 0,
  val bookRole: String = "",
  val managerRole: Boolean = false,
  val bookDetails: Boolean = true,
)
