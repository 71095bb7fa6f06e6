/*
 * Holds a picker's title, its entries and the handler run when one is picked.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

private data class PickerState(
  val title: String,
  val items: List<PickerItem>,
  val onPick: (PickerItem) -> Unit
)
