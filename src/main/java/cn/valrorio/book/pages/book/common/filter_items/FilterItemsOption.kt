package cn.valrorio.book.pages.book.common.filter_items

/**
 * One selectable option: the label shown and the value returned.
 */
internal data class FilterItemsOption(
    val label: String = "",
    val value: String = "",
)
