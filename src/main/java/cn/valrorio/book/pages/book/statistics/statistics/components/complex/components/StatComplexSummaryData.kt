/*
 * Groups the summary blocks for a statistics view: one top summary, three vehicle summaries and a
 * daily summary.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

/**
 * Each field defaults to a new default-built instance, and no field is nullable.
 */
data class StatComplexSummaryData(
    val complex: StatComplexTopSummaryData = StatComplexTopSummaryData(),
    val all: StatVehicleSummaryData = StatVehicleSummaryData(),
    val sold: StatVehicleSummaryData = StatVehicleSummaryData(),
    val stock: StatVehicleSummaryData = StatVehicleSummaryData(),
    val daily: StatDailySummaryData = StatDailySummaryData()
)
