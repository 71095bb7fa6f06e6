/*
 * One flat list row: a title when isTitle, otherwise an option's value and label.
 */
package cn.valrorio.book.pages.book.common.filter_items

internal data class FilterItemsRow(
    val key: String,
    val isTitle: Boolean = false,
    val title: String = "",
    val optionValue: String = "",
    val optionLabel: String = "",
)
