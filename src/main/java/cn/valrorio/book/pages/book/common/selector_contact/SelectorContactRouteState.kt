package cn.valrorio.book.pages.book.common.selector_contact

/** 已解析的 Route 载荷及 itemList 状态。 */
data class SelectorContactRouteState(
    val title: String = "选择查询人",
    val currentItem: SelectorContactItem = SelectorContactItem(name = "项目"),
    val event: String = "",
    val bookId: Long = 0L,
    val noStaff: Boolean = false,
    val itemList: List<SelectorContactItem> = emptyList(),
    val showAll: Boolean = false,
)
