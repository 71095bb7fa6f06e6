/*
 * Settings for one statistics section, with flags for highlighting and list-item clicks.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

internal data class StatisticSectionConfig(
    val type: String,
    val title: String,
    val noText: String,
    val canHighlight: Boolean,
    val canClickListItem: Boolean
)
