/*
 * A value type for one summary row; every field has a default.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

internal data class EditSummaryItem(
  val id: Long = 0,
  val name: String = "",
  val index: Int = 0,
)
