/*
 * Describes one labelled statistic row with value, unit and type name; its display flags default
 * to highlighting positive values and drawing a divider.
 */
package cn.valrorio.book.pages.book.attendance.collect.collect

internal data class CollectStatRow(
    val label: String,
    val value: Double,
    val unit: String,
    val typeName: String,
    val highlightPositive: Boolean = true,
    val showApproval: Boolean = false,
    val topGap: Boolean = false,
    val showDivider: Boolean = true
)
