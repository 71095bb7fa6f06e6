/*
 * A named option with a selected flag, unselected by default.
 */
package cn.valrorio.book.pages.book.common.daily_filter

internal data class DailyFilterOption(
    val name: String = "",
    val selected: Boolean = false,
)
