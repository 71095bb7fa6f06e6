package cn.valrorio.book.pages.book.common.sold

/**
 * 已售模式共享路由状态。
 */
internal data class CommonSoldRouteState(
    val selectedType: String = "",
    val selected: Boolean = false,
    val targetId: Long = -1L,
    val bookId: Long = 0L,
    val wholesale: Boolean = false,
    val selectedIds: List<Long> = emptyList(),
)
