package cn.valrorio.book.pages.book.customer.customer.components.components

/**
 * 已选标签项
 */
data class SelectedTagItem(
    val key: String = "",
    val texts: List<String> = emptyList()
)
