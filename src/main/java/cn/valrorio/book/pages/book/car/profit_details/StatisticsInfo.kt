/*
 * Three lock or display flags defaulting to false, plus yingli and lirun items, each a default
 * StatisticsItem.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class StatisticsInfo(
    val showDijia: Boolean = false,
    val lockCost: Boolean = false,
    val lockSale: Boolean = false,
    val yingli: StatisticsItem = StatisticsItem(),
    val lirun: StatisticsItem = StatisticsItem(),
)
