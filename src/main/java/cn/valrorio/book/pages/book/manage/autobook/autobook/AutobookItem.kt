/*
 * Holds one autobook entry with its children and raw map; by default it is an empty income entry
 * whose allMoneyName is "0".
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

internal data class AutobookItem(
  val id: String = "",
  val name: String = "",
  val allMoneyName: String = "0",
  val isIncome: Boolean = true,
  val imgList: List<String> = emptyList(),
  val children: List<AutobookChildItem> = emptyList(),
  val raw: Map<String, Any> = emptyMap(),
)
