/*
 * Holds one date's attendance statistics as a date string and nine sections, each a
 * StatisticsSectionData.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

/**
 * Every parameter has a default, so a no-argument instance is blank, with nine fresh empty
 * sections.
 */
internal data class MyStatisticsData(
    val date: String = "",
    val hour: StatisticsSectionData = StatisticsSectionData(),
    val clock: StatisticsSectionData = StatisticsSectionData(),
    val rest: StatisticsSectionData = StatisticsSectionData(),
    val late: StatisticsSectionData = StatisticsSectionData(),
    val leave: StatisticsSectionData = StatisticsSectionData(),
    val miss: StatisticsSectionData = StatisticsSectionData(),
    val absent: StatisticsSectionData = StatisticsSectionData(),
    val askoff: StatisticsSectionData = StatisticsSectionData(),
    val out: StatisticsSectionData = StatisticsSectionData()
)
