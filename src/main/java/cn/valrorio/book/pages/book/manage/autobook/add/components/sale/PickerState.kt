/*
 * Pairs a picker's title and entries with a callback that takes a PickerItem.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

internal data class PickerState(
    val title: String,
    val items: List<PickerItem>,
    val onPick: (PickerItem) -> Unit
)
