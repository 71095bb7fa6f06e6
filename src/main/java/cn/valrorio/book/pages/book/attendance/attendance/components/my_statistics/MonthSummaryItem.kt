/*
 * Pairs a type key and display name with an integer value. No field has a default, so every one
 * must be given.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

internal data class MonthSummaryItem(
    val type: String,
    val name: String,
    val value: Int,
)
