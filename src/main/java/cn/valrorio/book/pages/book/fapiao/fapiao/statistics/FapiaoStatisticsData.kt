/*
 * Immutable counts and amount totals for fapiao statistics, each defaulting to zero.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao.statistics

data class FapiaoStatisticsData(
    val sg: Int = 0,
    val xs: Int = 0,
    val zzs: Int = 0,
    val all: Int = 0,
    val sgTotal : Double = 0.0,
    val xsTotal : Double = 0.0,
    val zzsTotal : Double = 0.0,
    val pTotal : Double = 0.0,
)
