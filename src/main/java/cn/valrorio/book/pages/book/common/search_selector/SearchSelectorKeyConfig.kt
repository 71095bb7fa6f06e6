package cn.valrorio.book.pages.book.common.search_selector

/**
 * 对象列表项的字段映射：名称字段和值字段。
 */
data class SearchSelectorKeyConfig(
    val name: String = "",
    val value: String = "",
)
