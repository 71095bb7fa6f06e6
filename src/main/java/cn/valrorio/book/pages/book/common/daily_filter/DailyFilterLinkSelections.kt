/*
 * Holds the selected names and book ids, both empty by default.
 */
package cn.valrorio.book.pages.book.common.daily_filter

internal data class DailyFilterLinkSelections(
    val names: Set<String> = emptySet(),
    val bookIds: Set<Long> = emptySet(),
)
