/*
 * Display values for a filter panel; defaults show a zero-item count, dash-placeholder dates and
 * select-all off.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

data class ComplexFilterPanelParamView(
    val rangeText: String = "统计0项",
    val startDate: String = "----/--/--",
    val endDate: String = "----/--/--",
    val selectAll: Boolean = false
)
