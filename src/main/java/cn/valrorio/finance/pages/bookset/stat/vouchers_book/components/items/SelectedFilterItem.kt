package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

/**
 * 已选筛选项
 */
data class SelectedFilterItem(
    val type: String = "",
    val value: String = "",
    val persons: List<PersonSelected> = emptyList()
)
