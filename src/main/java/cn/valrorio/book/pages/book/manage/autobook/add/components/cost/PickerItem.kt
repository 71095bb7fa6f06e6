/*
 * One picker entry: its ID, its display name, its secondary text and its original field map.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

internal data class PickerItem(
  val id: Long = 0,
  val name: String = "",
  val subText: String = "",
  val raw: Map<String, Any> = emptyMap()
)
