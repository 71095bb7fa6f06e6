/*
 * Route arguments for the stock page: selection type and flag, target and book ids, wholesale flag
 * and preselected ids.
 */
package cn.valrorio.book.pages.book.common.stock

internal data class CommonStockRouteState(
    val selectedType: String = "",
    val selected: Boolean = false,
    val targetId: Long = -1L,
    val bookId: Long = 0L,
    val wholesale: Boolean = false,
    val selectedIds: List<Long> = emptyList()
)
