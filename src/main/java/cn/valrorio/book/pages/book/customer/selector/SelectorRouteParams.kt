package cn.valrorio.book.pages.book.customer.selector

/** 客户选择页的路由参数。 */
data class SelectorRouteParams(
    val callbackId: String = "",
    val bookId: Long = 0,
    val selectedIds: List<Long> = emptyList(),
    val listProvided: Boolean = false
)
