/*
 * Immutable code-and-name pair, both defaulting to empty strings.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class SaleDailySubjectItem(
  val code: String = "",
  val name: String = "",
)
