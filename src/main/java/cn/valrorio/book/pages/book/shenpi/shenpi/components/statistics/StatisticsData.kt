/*
 * Holds three nullable untyped statistics values, each defaulting to integer zero when not
 * supplied.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.statistics

data class StatisticsData(
    val count: Any? = 0,
    val amount: Any? = 0,
    val myCount: Any? = 0
)
