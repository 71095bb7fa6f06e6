/*
 * Immutable binding of an item to a bookset id, with jie and dai codes and their names.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class SaleDailySubjectBindItem(
  val item: String = "",
  val bsId: Long = 0,
  val jie: String = "",
  val jieName: String = "",
  val dai: String = "",
  val daiName: String = "",
)
