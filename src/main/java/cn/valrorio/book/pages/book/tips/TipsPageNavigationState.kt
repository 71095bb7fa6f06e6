/*
 * Snapshot of a tips page: selected tab, per-tab filters and counts.
 */
package cn.valrorio.book.pages.book.tips

data class TipsPageNavigationState(
    val currentTab: Int,
    val tabFilters: List<TipsTabFilterState>,
    val tabCounts: List<Int>,
)
