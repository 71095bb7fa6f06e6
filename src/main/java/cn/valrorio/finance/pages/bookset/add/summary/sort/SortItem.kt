/*
 * Immutable data class holding one sortable entry's id, name, icon path and position.
 */
package cn.valrorio.finance.pages.bookset.add.summary.sort

internal data class SortItem(
    val id: Long = 0,
    val name: String = "",
    val iconPath: String = "",
    val index: Int = 0
)
