/*
 * Holds a title, a name and a Double value.
 */
package cn.valrorio.book.pages.book.car.create.components

private data class StatisticsProfitItem(
    val title: String,
    val name: String,
    val value: Double
)
