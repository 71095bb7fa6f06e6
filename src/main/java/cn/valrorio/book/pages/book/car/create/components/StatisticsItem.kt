/*
 * Groups title and value text, integer color fields with a nullable header text color, a lock flag
 * and a type code.
 */
package cn.valrorio.book.pages.book.car.create.components

private data class StatisticsItem(
    val title: String,
    val value: String,
    val valueColorRes: Int,
    val headerColorRes: Int,
    val headerTextColorRes: Int?,
    val locked: Boolean,
    val statisticsType: Int
)
